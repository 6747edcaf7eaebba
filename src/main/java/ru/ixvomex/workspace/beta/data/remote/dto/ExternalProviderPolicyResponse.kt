package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The workspace policy for one provider. Its entity tag comes from the ETag header, not the body.
 */
@Serializable
data class ExternalProviderPolicyResponse(
    val provider: String,
    val enabled: Boolean = false,
    val limits: ExternalProviderLimits? = null,
)
