/*
 * Reads one owner's timeline of a given kind and decodes its rows into a nullable snapshot. The
 * owner key is hashed first, and the DAO query is capped by MAX_TIMELINE_MESSAGES and
 * MAX_ENCRYPTED_BYTES.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.coroutines.sync.withLock

internal suspend fun RoomWorkspaceSnapshotStore.readTimelineGuarded(
    ownerKey: String,
    kind: WorkspaceTimelineKind,
): WorkspaceTimelineSnapshot? {
    require(ownerKey.isNotBlank()) { "Timeline owner must not be blank" }
    // The read holds the same mutationMutex as both write paths, so it never sees a half-finished
    // replacement.
    return mutationMutex.withLock {
        val accountKeyHash = ownerKeyHash(ownerKey)
        decodeTimelineRows(
            ownerKey = ownerKey,
            kind = kind,
            rows = dao.readTimeline(
                ownerKeyHash = accountKeyHash,
                kind = kind.wireValue,
                messageLimit = MAX_TIMELINE_MESSAGES,
                maxEncryptedBytes = MAX_ENCRYPTED_BYTES,
            ),
        )
    }
}
