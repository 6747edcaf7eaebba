package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One connected external (Zulip) account. Its entity tag comes from the ETag header, not the body.
 */
@Serializable
data class ExternalAccountResponse(
    val uuid: String,
    val settings: ExternalAccountSettingsResponse,
    /** "connected", or "disconnected" after a disconnect until the next reconnect. */
    val status: String? = null,
)
