/*
 * Describes a DELETE of one messenger external account with an empty body.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class DeleteExternalAccountRequest(
    accountUuid: String
) : ApiRequest<EmptyRequestData, String, ApiError> {
    override val method: HTTPMethod = HTTPMethod.DELETE

    /**
     * The constructor value is not kept as a property, so only this path, built with
     * canonicalExternalIntegrationUuid(), retains it.
     */
    override val url: String =
        "/api/workspace/v1/messenger/external_accounts/${accountUuid.canonicalExternalIntegrationUuid()}"

    override val data: EmptyRequestData = EmptyRequestData()
}
