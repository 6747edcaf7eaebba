/*
 * Pairs a message list with a nullable next-page marker.
 */
package ru.ixvomex.workspace.beta.modules.feed

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

data class FeedProjection(
    val messages: List<MessageResponse>,
    val nextPageMarker: String?
)
