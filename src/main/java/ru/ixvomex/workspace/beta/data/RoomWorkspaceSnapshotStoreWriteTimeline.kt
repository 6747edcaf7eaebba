/*
 * Replaces one owner's stored timeline of a single kind. The owner key is hashed, and the timeline
 * snapshot is encoded with the current clock time. The timeline row and messages are then handed
 * to dao.replaceTimeline, keyed by the hash and the kind's wire value.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.coroutines.sync.withLock

internal suspend fun RoomWorkspaceSnapshotStore.writeTimelineGuarded(
    ownerKey: String,
    kind: WorkspaceTimelineKind,
    snapshot: WorkspaceTimelineSnapshot,
) {
    require(ownerKey.isNotBlank()) { "Timeline owner must not be blank" }
    mutationMutex.withLock {
        val accountKeyHash = ownerKeyHash(ownerKey)
        // The clock is read once under the lock, so every encoded row shares the same timestamp.
        val encodedAtMillis = clockMillis()
        val rows = encodeTimeline(
            accountKeyHash = accountKeyHash,
            kind = kind,
            snapshot = snapshot,
            encodedAtMillis = encodedAtMillis,
            ownerKey = ownerKey,
        )
        dao.replaceTimeline(
            ownerKeyHash = accountKeyHash,
            kind = kind.wireValue,
            timeline = rows.timeline,
            messages = rows.messages,
        )
    }
}
