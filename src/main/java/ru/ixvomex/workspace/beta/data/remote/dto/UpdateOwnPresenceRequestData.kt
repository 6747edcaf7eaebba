/*
 * Presence body in which status is required while emoji and text may be null.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * Emoji and text have no default values, so every caller must pass them, even if only as null.
 */
@Serializable
data class UpdateOwnPresenceRequestData(
    val status: String,
    val emoji: String?,
    val text: String?,
)
