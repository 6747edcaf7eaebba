package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One timeline page, its messages oldest first; nextPageMarker names the older page, null when
 * there is none.
 */
@Serializable
data class MessageTimelinePage(
    val messages: List<MessageResponse>,
    @SerialName("next_page_marker")
    val nextPageMarker: String? = null,
)
