package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * Trades a refresh token for new tokens (OAuth 2 refresh grant, form-encoded). It goes to the
 * account's own server, whatever account is active, and carries no access token. A [scope] (a
 * project id) asks for tokens of that project, as after the project choice at sign-in.
 */
class TokenRefreshRequest(
    baseUrl: String,
    refreshToken: String,
    scope: String? = null,
) : ApiRequest<TokenRefreshRequestData, TokenResponseData, ApiError> {
    override val method = HTTPMethod.POST
    override val url = "${baseUrl}/api/core/v1/iam/token/"
    override val isAbsoluteUrl = true
    override val expectedResponseOrigin: String = baseUrl
    override val requiresApiKey = false
    override val isJson = false
    override val data = TokenRefreshRequestData(grant_type = "refresh_token", refresh_token = refreshToken, scope = scope)
}
