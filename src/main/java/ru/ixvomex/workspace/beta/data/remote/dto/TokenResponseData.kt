package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tokens the server issues at sign-in and refresh; a refresh may leave the refresh token out,
 * and the old one stays valid.
 */
@Serializable
data class TokenResponseData(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long? = null,
)
