/*
 * Describes a GET request to the IAM projects endpoint that authenticates with a caller-supplied
 * bearer token instead of the API key and keeps the response as a raw String.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

internal class IamProjectsRequest(accessToken: String) : ApiRequest<EmptyRequestData, String, ApiError> {
    override val requiresApiKey = false
    override val shouldApplySuffix = false
    override val method = HTTPMethod.GET
    override val url = "/api/core/v1/iam/projects/"
    override val data: EmptyRequestData = EmptyRequestData()
    /**
     * The token is fixed into this header map at construction, so a changed token needs a new
     * request object.
     */
    override val additionalHeaders: Map<String, String> = mapOf(
        "Accept" to "application/json",
        "Authorization" to "Bearer $accessToken"
    )
}
