/*
 * Picks one stream, or one topic within a stream, from a candidate list by comparing canonical
 * UUID strings. An unparsable target id gives a conflict. Matches come back with normalized ids.
 * One match yields a value, none an empty selection, and several a conflict.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import java.util.UUID

import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

fun selectFeedStream(
    streamUuid: String,
    candidates: List<Stream>
): FeedCatalogSelection<Stream> {
    val target = canonicalUuid(streamUuid) ?: return FeedCatalogSelection(conflicting = true)
    // Candidates with non-canonical ids canonicalize to null, which never equals the non-null
    // target, so they drop out; the copy swaps in the lowercase canonical id.
    val matches = candidates.mapNotNull { stream ->
        stream.takeIf { canonicalUuid(it.uuid) == target }?.copy(uuid = target)
    }
    // Duplicates in candidates with the same id, even differing only in case, count as several
    // matches and so as a conflict.
    return when (matches.size) {
        1 -> FeedCatalogSelection(value = matches.single())
        0 -> FeedCatalogSelection()
        else -> FeedCatalogSelection(conflicting = true)
    }
}

fun selectFeedTopic(
    streamUuid: String,
    topicUuid: String,
    candidates: List<TopicsResponseData>
): FeedCatalogSelection<TopicsResponseData> {
    val streamTarget = canonicalUuid(streamUuid) ?: return FeedCatalogSelection(conflicting = true)
    val topicTarget = canonicalUuid(topicUuid) ?: return FeedCatalogSelection(conflicting = true)
    val matches = candidates.mapNotNull { topic ->
        topic.takeIf {
            // Both ids must match, so a topic with the right uuid under another stream is ignored.
            canonicalUuid(it.streamUuid) == streamTarget && canonicalUuid(it.uuid) == topicTarget
        }?.copy(uuid = topicTarget, streamUuid = streamTarget)
    }
    return when (matches.size) {
        1 -> FeedCatalogSelection(value = matches.single())
        0 -> FeedCatalogSelection()
        else -> FeedCatalogSelection(conflicting = true)
    }
}

/**
 * Returns the lowercase canonical form, or null when the trimmed text is not a UUID written in
 * full canonical shape; uppercase input passes, but the lenient short form "1-1-1-1-1" parses to
 * "00000001-0001-0001-0001-000000000001", differs, and is rejected.
 */
private fun canonicalUuid(value: String): String? {
    val trimmed = value.trim()
    return runCatching { UUID.fromString(trimmed).toString() }
        .getOrNull()
        ?.takeIf { it.equals(trimmed, ignoreCase = true) }
}
