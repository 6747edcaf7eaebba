/*
 * Serializable provider reference given by kind, where account_uuid and external_id default to
 * null when absent.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ProviderReference(
    val kind: String,
    @SerialName("account_uuid")
    val accountUuid: String? = null,
    @SerialName("external_id")
    val externalId: String? = null,
)
