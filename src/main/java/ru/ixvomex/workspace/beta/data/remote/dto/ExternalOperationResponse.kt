package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One pending or failed external operation. A retry needs the user's confirmation when
 * retryRequiresConfirmation is true, because it may duplicate what already reached the provider.
 */
@Serializable
data class ExternalOperationResponse(
    val uuid: String,
    @SerialName("external_account_uuid")
    val externalAccountUuid: String? = null,
    @SerialName("retry_requires_confirmation")
    val retryRequiresConfirmation: Boolean = false,
    /** "failed", or "pending" while it waits to be sent. */
    val status: String? = null,
    val error: String? = null,
)
