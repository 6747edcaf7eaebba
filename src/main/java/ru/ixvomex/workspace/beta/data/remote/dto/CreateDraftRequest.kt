/*
 * Creates a server draft for a stream and topic with a POST, wrapping the text in DraftPayload.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * Serialized as, e.g., {"stream_uuid":"s","topic_uuid":"t","payload":{"content":"hi"}}.
 */
@Serializable
data class CreateDraftRequestData(
    @SerialName("stream_uuid")
    val streamUuid: String,
    @SerialName("topic_uuid")
    val topicUuid: String,
    val payload: DraftPayload,
)

/** Saves a conversation's first draft on the server. */
class CreateDraftRequest(
    streamUuid: String,
    topicUuid: String,
    content: String,
) : ApiRequest<CreateDraftRequestData, DraftResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/drafts/"
    /**
     * No If-Match is sent here. The entityTag in the returned DraftResponse is what a later change
     * or delete needs.
     */
    override val data: CreateDraftRequestData = CreateDraftRequestData(streamUuid, topicUuid, DraftPayload(content))
}
