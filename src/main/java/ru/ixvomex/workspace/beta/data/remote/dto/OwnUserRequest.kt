/*
 * Builds a GET for the caller's own user profile, sent with an API key, decoded as
 * UserResponseData or ApiError.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

internal class OwnUserRequest : ApiRequest<EmptyRequestData, UserResponseData, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    override val requiresApiKey: Boolean = true
    override val url: String = "/api/workspace/v1/messenger/me/"
    /**
     * A GET carries no payload, so an empty data object fills the required slot.
     */
    override val data: EmptyRequestData = EmptyRequestData()
}
