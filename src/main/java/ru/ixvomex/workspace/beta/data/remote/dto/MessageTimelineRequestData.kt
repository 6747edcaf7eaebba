package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Flat, as query parameters; null values are left out. */
@Serializable
data class MessageTimelineRequestData(
    @SerialName("stream_uuid")
    val streamUuid: String? = null,
    val limit: Int,
    @SerialName("page_marker")
    val pageMarker: String? = null,
)
