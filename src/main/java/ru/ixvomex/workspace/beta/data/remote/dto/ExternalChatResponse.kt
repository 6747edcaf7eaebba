package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One chat of an external account. Its entity tag comes from the ETag header, not the body.
 */
@Serializable
data class ExternalChatResponse(
    val uuid: String,
)
