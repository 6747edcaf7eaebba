package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Workspace limits for one provider; validateExternalProviderLimits checks them before sending.
 */
@Serializable
data class ExternalProviderLimits(
    @SerialName("max_accounts_per_user")
    val maxAccountsPerUser: Int,
    @SerialName("max_selected_chats_per_account")
    val maxSelectedChatsPerAccount: Int,
)
