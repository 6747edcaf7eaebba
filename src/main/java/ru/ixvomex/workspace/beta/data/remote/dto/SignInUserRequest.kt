package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * The user that a project token of a sign-in in progress belongs to, before any account holds the
 * token: the same endpoint as [OwnUserRequest], with the token given here instead of the active
 * account's.
 */
internal class SignInUserRequest(
    baseUrl: String,
    accessToken: String,
) : ApiRequest<EmptyRequestData, UserResponseData, ApiError> {
    override val method = HTTPMethod.GET
    override val url = "${baseUrl}/api/workspace/v1/messenger/me/"
    override val isAbsoluteUrl = true
    override val expectedResponseOrigin: String = baseUrl
    /**
     * With requiresApiKey false, the token in this header is the request's only credential.
     */
    override val requiresApiKey = false
    override val data: EmptyRequestData = EmptyRequestData()
    override val additionalHeaders: Map<String, String> = mapOf("Authorization" to "Bearer $accessToken")
}
