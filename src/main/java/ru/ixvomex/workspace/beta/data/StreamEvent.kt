/*
 * Serializable event pairing a type string and stream with an epoch version.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.data.remote.dto.Stream

@Serializable
data class StreamEvent(
    val type: String,
    val stream: Stream,
    val epoch_version: Int,
)
