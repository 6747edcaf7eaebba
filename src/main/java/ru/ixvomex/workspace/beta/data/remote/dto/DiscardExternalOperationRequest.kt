/*
 * Describes a DELETE call that discards one external operation, sending an empty body and typing
 * the response as String.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Discards one external operation. */
class DiscardExternalOperationRequest(operationUuid: String) :
    ApiRequest<EmptyRequestData, String, ApiError> {
    override val method: HTTPMethod = HTTPMethod.DELETE

    /**
     * Unlike the stream-binding and topic deletes, the id here passes through
     * canonicalExternalIntegrationUuid, as in the external-chat deselect path.
     */
    override val url: String =
        "/api/workspace/v1/messenger/external_operations/" +
            canonicalExternalIntegrationUuid(operationUuid)

    override val data: EmptyRequestData = EmptyRequestData()
}
