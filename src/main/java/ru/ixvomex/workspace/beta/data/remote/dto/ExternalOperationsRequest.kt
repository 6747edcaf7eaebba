/*
 * Describes one GET whose reply decodes as a list of ExternalOperationResponse; its data is an
 * EmptyRequestData, as in the other list requests here.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** The pending and failed external operations of the signed-in user. */
class ExternalOperationsRequest : ApiRequest<EmptyRequestData, List<ExternalOperationResponse>, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    /**
     * A relative path: unlike the sign-in requests, this class does not set isAbsoluteUrl with its
     * own base URL.
     */
    override val url: String = "/api/workspace/v1/messenger/external_operations/"
    override val data: EmptyRequestData = EmptyRequestData()
}
