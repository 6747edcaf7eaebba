package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

/**
 * Internal, so only this module can build or decode it.
 */
@Serializable
internal data class CachedTimelineMetadata(
    val kind: String,
    val messageCount: Int,
    val firstMessageUuid: String?,
    val lastMessageUuid: String?,
    val nextPageMarker: String?,
)
