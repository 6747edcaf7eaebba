package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A sign-in answer: the tokens, or, when otpRequired, the challenge that a one-time code answers
 * ([IamOtpRequest]). The tokens are not yet for a project.
 */
@Serializable
data class IamLoginResponseData(
    @SerialName("otp_required") val otpRequired: Boolean,
    val challenge: String? = null,
    val tokens: TokenResponseData? = null,
)
