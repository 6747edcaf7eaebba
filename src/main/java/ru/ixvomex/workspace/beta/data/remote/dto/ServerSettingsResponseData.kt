package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Public server settings. jitsiServerUrl is null when the server has no Jitsi server configured.
 */
@Serializable
data class ServerSettingsResponseData(
    @SerialName("jitsi_server_url")
    val jitsiServerUrl: String? = null,
)
