package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.MessagesReadPayload
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Marks the given messages read for the caller; the reply body is ignored. */
class MarkMessagesReadRequest(
    messageUuids: List<String>,
) : ApiRequest<MessagesReadPayload, String, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/messages/actions/read/invoke"
    override val data: MessagesReadPayload = MessagesReadPayload(messageUuids)
}
