package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * Signs in with login and password (JSON body). It goes to the server being signed in to and
 * carries no access token; a wrong login or password answers 401.
 */
class IamLoginRequest(
    baseUrl: String,
    login: String,
    password: String,
) : ApiRequest<IamLoginRequestData, IamLoginResponseData, ApiError> {
    override val method = HTTPMethod.POST
    override val url = "${baseUrl}/api/core/v1/iam/login/"
    override val isAbsoluteUrl = true
    override val expectedResponseOrigin: String = baseUrl
    override val requiresApiKey = false
    override val data = IamLoginRequestData(login = login, password = password)
}
