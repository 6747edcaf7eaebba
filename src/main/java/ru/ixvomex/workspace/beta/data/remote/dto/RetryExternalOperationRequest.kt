/*
 * Describes a POST that retries an external operation. The operation UUID goes into the path, and
 * the duplicate-risk confirmation flag goes in the JSON body.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class RetryExternalOperationRequest(
    operationUuid: String,
    confirmDuplicateRisk: Boolean
) : ApiRequest<RetryExternalOperationRequestData, ExternalOperationResponse, ApiError> {

    override val method: HTTPMethod = HTTPMethod.POST

    /**
     * The UUID is passed through canonicalExternalIntegrationUuid before it is placed in the path.
     */
    override val url: String = "/api/workspace/v1/messenger/external_operations/${
        canonicalExternalIntegrationUuid(operationUuid)
    }/actions/retry/invoke"

    override val data: RetryExternalOperationRequestData = RetryExternalOperationRequestData(
        confirmDuplicateRisk = confirmDuplicateRisk
    )
}
