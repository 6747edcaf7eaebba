/*
 * Describes a POST that invokes the deselect action on one external chat, sending no payload and
 * expecting an ExternalChatResponse back.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Deselects one external chat. */
class DeselectExternalChatRequest(
    chatUuid: String,
) : ApiRequest<EmptyRequestData, ExternalChatResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST

    /**
     * The chat id goes through canonicalExternalIntegrationUuid before it is placed between the
     * collection path and the action suffix.
     */
    override val url: String =
        "/api/workspace/v1/messenger/external_chats/" +
            "${canonicalExternalIntegrationUuid(chatUuid)}/actions/deselect/invoke"

    override val data: EmptyRequestData = EmptyRequestData()
}
