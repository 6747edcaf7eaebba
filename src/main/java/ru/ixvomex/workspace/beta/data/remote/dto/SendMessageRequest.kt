/*
 * Builds the POST that sends a message. The constructor's arguments become a
 * SendMessageRequestData body, whose serial names give the snake_case JSON keys, and the reply
 * decodes as the created MessageResponse.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Posts a message with its uploaded files to a stream's topic (the stream's default topic when none is given). */
class SendMessageRequest(
    streamUuid: String,
    topicUuid: String?,
    content: String,
    attachmentUuids: List<String> = emptyList(),
) : ApiRequest<SendMessageRequestData, MessageResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/messages/"
    /**
     * The arguments are passed by position, so their order must follow the data class: streamUuid,
     * topicUuid, content, attachmentUuids.
     */
    override val data: SendMessageRequestData = SendMessageRequestData(streamUuid, topicUuid, content, attachmentUuids)
}

@Serializable
data class SendMessageRequestData(
    @SerialName("stream_uuid")
    val streamUuid: String,
    @SerialName("topic_uuid")
    val topicUuid: String? = null,
    val content: String,
    @SerialName("attachment_uuids")
    val attachmentUuids: List<String> = emptyList(),
)
