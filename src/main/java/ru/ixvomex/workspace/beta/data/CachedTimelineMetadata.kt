package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

/**
 * Private, so only code in this file can build or decode it.
 */
@Serializable
private data class CachedTimelineMetadata(
    val kind: String,
    val messageCount: Int,
    val firstMessageUuid: String?,
    val lastMessageUuid: String?,
    val nextPageMarker: String?,
)
