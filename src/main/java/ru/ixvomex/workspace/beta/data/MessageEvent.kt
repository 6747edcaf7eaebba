/*
 * Holds one serializable message event: its type, message payload and epoch version.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

@Serializable
data class MessageEvent(
    val type: String,
    val message: MessageResponse,
    val epoch_version: Int
)
