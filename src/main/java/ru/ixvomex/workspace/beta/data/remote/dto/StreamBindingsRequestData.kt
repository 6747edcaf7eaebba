/*
 * Serializable payload for the stream bindings request, sending streamUuid under the key
 * stream_uuid.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StreamBindingsRequestData(
    @SerialName("stream_uuid")
    val streamUuid: String? = null,
)
