/*
 * Fetches one external chat with a GET whose path holds the chat's canonical UUID.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** One external chat; its entity tag comes in the ETag header. */
class ExternalChatRequest(
    chatUuid: String,
) : ApiRequest<EmptyRequestData, ExternalChatResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    /**
     * The id is canonicalized when the request is built, and a value that is not canonical throws
     * IllegalArgumentException, so no malformed path is ever formed.
     */
    override val url: String =
        "/api/workspace/v1/messenger/external_chats/${canonicalExternalIntegrationUuid(chatUuid)}"
    override val data: EmptyRequestData = EmptyRequestData()
}
