package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Replaces the text of an own message; the reply is the message as it is now. */
class EditMessageRequest(
    messageUuid: String,
    content: String,
) : ApiRequest<EditMessageRequestData, MessageResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.PUT
    override val url: String = "/api/workspace/v1/messenger/messages/$messageUuid"
    override val data: EditMessageRequestData = EditMessageRequestData(content)
}

@Serializable
data class EditMessageRequestData(
    val content: String,
)
