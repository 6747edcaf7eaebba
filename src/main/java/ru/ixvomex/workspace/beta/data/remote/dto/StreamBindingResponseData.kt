package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One membership of a user in a stream.
 */
@Serializable
data class StreamBindingResponseData(
    val uuid: String,
    @SerialName("stream_uuid")
    val streamUuid: String,
    @SerialName("user_uuid")
    val userUuid: String? = null,
    val role: String? = null,
)
