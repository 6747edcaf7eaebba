/*
 * Describes a POST that selects an external chat for a project. The chat UUID goes into the path,
 * and the project ID goes in the body; both pass through canonicalExternalIntegrationUuid first.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class SelectExternalChatRequest(
    chatUuid: String,
    projectId: String
) : ApiRequest<ExternalChatAssignmentRequestData, ExternalChatResponse, ApiError> {

    override val method: HTTPMethod = HTTPMethod.POST

    override val url: String = "/api/workspace/v1/messenger/external_chats/${
        canonicalExternalIntegrationUuid(chatUuid)
    }/actions/select/invoke"

    override val data: ExternalChatAssignmentRequestData = ExternalChatAssignmentRequestData(
        projectId = canonicalExternalIntegrationUuid(projectId)
    )
}
