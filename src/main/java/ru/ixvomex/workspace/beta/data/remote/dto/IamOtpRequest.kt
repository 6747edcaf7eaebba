package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * Answers a sign-in challenge with the one-time code (JSON body) and gets the sign-in tokens; a
 * wrong code answers 400 `invalid_otp` and leaves the challenge open.
 */
class IamOtpRequest(
    baseUrl: String,
    challenge: String,
    code: String,
) : ApiRequest<IamOtpRequestData, TokenResponseData, ApiError> {
    override val method = HTTPMethod.POST
    override val url = "${baseUrl}/api/core/v1/iam/otp/"
    override val isAbsoluteUrl = true
    override val expectedResponseOrigin: String = baseUrl
    override val requiresApiKey = false
    override val data = IamOtpRequestData(challenge = challenge, code = code)
}
