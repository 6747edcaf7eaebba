package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.Instant
import java.time.OffsetDateTime

// Value accessors of the screen's states, read by its effects.
internal fun readUserScrollSeen(state: MutableState<Boolean>): Boolean = state.value
internal fun readScreenResumed(state: MutableState<Boolean>): Boolean = state.value
internal fun readHasNewerMessages(state: State<Boolean>): Boolean = state.value
internal fun readLoadingNewerMessages(state: State<Boolean>): Boolean = state.value
internal fun readTopicUnreadCount(state: State<Int>): Int = state.value
internal fun writeUserScrollSeen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readActionNotice(state: State<ChatActionNotice?>): ChatActionNotice? = state.value

/** The unread messages on screen and whether the last loaded message is fully shown. */
internal data class CompleteUnreadTailSnapshot(
    val visibleUnreadUuids: List<String>,
    val lastMessageFullyVisible: Boolean,
)

/**
 * Whether opening a conversation reads its unread tail by itself: only before the user scrolls,
 * while the screen is resumed, for a conversation opened at its latest messages (no explicit
 * message, nothing newer to load) whose unread messages are all loaded, once the last one is fully
 * on screen and some unread message is visible.
 */
internal fun shouldAutoReadCompleteUnreadTail(
    userScrollSeen: Boolean,
    isScreenResumed: Boolean,
    hasExplicitMessageRoute: Boolean,
    hasNewerMessages: Boolean,
    loadingNewerMessages: Boolean,
    loadedUnreadSize: Int,
    topicUnreadCount: Int,
    visibleUnreadCount: Int,
    lastMessageFullyVisible: Boolean,
): Boolean = !userScrollSeen && isScreenResumed && !hasExplicitMessageRoute && !hasNewerMessages &&
    !loadingNewerMessages && loadedUnreadSize > 0 && loadedUnreadSize >= topicUnreadCount &&
    visibleUnreadCount > 0 && lastMessageFullyVisible

/**
 * Remembers where the oldest loaded message (or, when it is off screen, the first visible
 * message) sits, so the viewport can be put back there once older messages are added above.
 */
internal fun captureAndStoreHistoryViewportAnchor(
    listState: LazyListState,
    pendingHistoryViewportAnchor: MutableState<HistoryViewportAnchor?>,
    currentOldestMessageUuid: String?,
) {
    if (currentOldestMessageUuid == null) return
    val layoutInfo = listState.layoutInfo
    val item = layoutInfo.visibleItemsInfo.firstOrNull { it.key == currentOldestMessageUuid }
        ?: layoutInfo.visibleItemsInfo.firstOrNull { it.key is String }
        ?: return
    pendingHistoryViewportAnchor.value = HistoryViewportAnchor(item.key as String, item.offset - layoutInfo.viewportStartOffset)
}

/** How far to scroll so that an item at the current offset moves to the target offset. */
internal fun historyViewportCorrection(currentOffsetFromViewportStart: Int, targetOffsetFromViewportStart: Int): Int =
    currentOffsetFromViewportStart - targetOffsetFromViewportStart

/** A drag towards newer messages (up) makes the chat the main title, one towards older ones the topic. */
internal fun topicAsPrimaryTitleAfterDrag(dy: Float, current: Boolean): Boolean = when {
    dy < 0f -> false
    dy > 0f -> true
    else -> current
}

/** The instant of a message's createdAt; null when it does not parse (such messages sort first). */
internal fun messageSortInstant(createdAt: String): Instant? =
    runCatching { OffsetDateTime.parse(createdAt).toInstant() }.getOrNull()
