package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * A draft kept on the server for one conversation. entityTag is the strong tag that a change or
 * delete must send as If-Match; revision counts the server's changes.
 */
@Serializable
data class DraftResponse(
    val uuid: String,
    @SerialName("stream_uuid")
    val streamUuid: String,
    @SerialName("topic_uuid")
    val topicUuid: String,
    val payload: DraftPayload,
    val revision: Int,
    @SerialName("updated_at")
    val updatedAt: String,
    @SerialName("entity_tag")
    val entityTag: String,
)

/** The signed-in user's drafts on the server. */
class DraftsRequest : ApiRequest<EmptyRequestData, List<DraftResponse>, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    override val url: String = "/api/workspace/v1/messenger/drafts/"
    override val data: EmptyRequestData = EmptyRequestData()
}
