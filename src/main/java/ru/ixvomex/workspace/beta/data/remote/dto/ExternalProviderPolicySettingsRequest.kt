package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The settings of UpdateExternalProviderPolicyRequest. A null customCa is sent as an explicit
 * null, which removes the custom CA.
 */
@Serializable
internal data class ExternalProviderPolicySettingsRequest(
    val provider: String,
    val enabled: Boolean,
    val limits: ExternalProviderLimits,
    @SerialName("custom_ca")
    val customCa: ExternalProviderCustomCaRequest?,
)
