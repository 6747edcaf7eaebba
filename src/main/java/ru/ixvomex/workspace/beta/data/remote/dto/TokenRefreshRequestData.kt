/*
 * Serializable request body holding grant type, refresh token and optional scope for a token
 * refresh.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Property names are used as the serialized keys, so they stay snake_case; callers may leave scope
 * out, which gives null.
 */
@Serializable
data class TokenRefreshRequestData(
    val grant_type: String,
    val refresh_token: String,
    val scope: String? = null,
)
