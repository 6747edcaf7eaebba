package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One chat of an external account. Its entity tag comes from the ETag header, not the body.
 */
@Serializable
data class ExternalChatResponse(
    val uuid: String,
    val name: String? = null,
    /** The workspace project the chat is selected into; null when it is not selected. */
    @SerialName("project_id")
    val projectId: String? = null,
)
