/*
 * Describes a GET request with empty request data, whose reply is typed as
 * ExternalProviderHealthResponse and whose error is typed as ApiError.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class ExternalProviderHealthRequest : ApiRequest<
        EmptyRequestData,
        ExternalProviderHealthResponse,
        ApiError
        > {
    override val method: HTTPMethod = HTTPMethod.GET
    // The path is a fixed constant, so every instance targets the zulip provider and carries no
    // parameters.
    override val url: String =
        "/api/workspace/v1/messenger/external_provider_health/zulip"
    override val data: EmptyRequestData = EmptyRequestData()
}
