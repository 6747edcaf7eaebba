package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The health of one provider as the server sees it.
 */
@Serializable
data class ExternalProviderHealthResponse(
    val provider: String,
    val status: String,
)
