/*
 * Builds a POST that moves an external chat to another project, with the chat id in the path, the
 * project id in the body and an If-Match header.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

internal class MoveExternalChatRequest(
    chatUuid: String,
    projectId: String,
    entityTag: String,
) : ApiRequest<ExternalChatAssignmentRequestData, ExternalChatResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/external_chats/${
        canonicalExternalIntegrationUuid(chatUuid)
    }/actions/move/invoke"
    /**
     * The chat id, the project id and the entity tag all pass through the helper functions when
     * the object is constructed, before any call is made.
     */
    override val data: ExternalChatAssignmentRequestData =
        ExternalChatAssignmentRequestData(projectId = canonicalExternalIntegrationUuid(projectId))
    /**
     * If-Match is the standard HTTP precondition header, so the server can refuse the move if the
     * chat changed since the tag was read.
     */
    override val additionalHeaders: Map<String, String> =
        mapOf("If-Match" to requireStrongExternalEntityTag(entityTag))
}
