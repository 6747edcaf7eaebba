package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized as {"project_id": id}: the project a chat is selected into or moved to.
 */
@Serializable
data class ExternalChatAssignmentRequestData(
    @SerialName("project_id")
    val projectId: String,
)
