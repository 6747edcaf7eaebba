/*
 * Builds a GET request for one external account, identified by its UUID in the URL path rather
 * than in a request body.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class ExternalAccountRequest(
    accountUuid: String,
) : ApiRequest<EmptyRequestData, ExternalAccountResponse, ApiError> {

    override val method: HTTPMethod = HTTPMethod.GET
    /**
     * The UUID is canonicalized once, when the request object is constructed, since the URL is a
     * stored property.
     */
    override val url: String =
        "/api/workspace/v1/messenger/external_accounts/${canonicalExternalIntegrationUuid(accountUuid)}"
    override val data: EmptyRequestData = EmptyRequestData()
}
