package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The body of a message; for a call message, content is the call URL.
 */
@Serializable
data class MessagePayload(
    val content: String,
)
