/*
 * Carries the kind, server address, email and key for reconnecting an account, with two fields
 * sent under snake_case names.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReconnectZulipExternalAccountSettings(
    val kind: String,
    @SerialName("server_url")
    val serverUrl: String,
    val email: String,
    @SerialName("api_key")
    val apiKey: String,
)
