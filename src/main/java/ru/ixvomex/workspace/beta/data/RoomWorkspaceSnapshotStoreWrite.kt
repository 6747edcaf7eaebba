/*
 * Replaces all stored rows for one owner with an encoded workspace snapshot. The owner key is
 * hashed, the snapshot is encoded into seven row groups, and all of them go to the DAO in a single
 * replaceAccount call.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.coroutines.sync.withLock

internal suspend fun RoomWorkspaceSnapshotStore.writeGuarded(
    ownerKey: String,
    snapshot: WorkspaceSnapshot,
) {
    require(ownerKey.isNotBlank()) { "Snapshot owner must not be blank" }
    // Hashing, encoding and replacement all run under mutationMutex, so other guarded reads and
    // writes cannot interleave.
    mutationMutex.withLock {
        val accountKeyHash = ownerKeyHash(ownerKey)
        val encodedAtMillis = clockMillis()
        val rows = encodeSnapshot(
            accountKeyHash = accountKeyHash,
            snapshot = snapshot,
            encodedAtMillis = encodedAtMillis,
            ownerKey = ownerKey,
        )
        dao.replaceAccount(
            ownerKeyHash = accountKeyHash,
            streams = rows.streams,
            topics = rows.topics,
            messages = rows.messages,
            conversationPagination = rows.conversationPagination,
            folders = rows.folders,
            users = rows.users,
            streamBindings = rows.streamBindings,
        )
    }
}
