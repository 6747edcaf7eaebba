/*
 * Bundles a page of messages, its next-page marker and an optional error.
 */
package ru.ixvomex.workspace.beta.modules.feed

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

data class FeedPageValidation(
    val messages: List<MessageResponse>,
    val nextPageMarker: String?,
    val error: String? = null
)
