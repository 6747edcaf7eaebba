/*
 * Builds a suspend block that rejects a blank owner key, then, while holding mutationMutex, reads
 * that owner's capped rows and decodes them into a snapshot or null.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal fun RoomWorkspaceSnapshotStore.readWork(
    ownerKey: String
): suspend CoroutineScope.() -> WorkspaceSnapshot? = {
    require(ownerKey.isNotBlank()) {
        "Snapshot owner must not be blank"
    }
    mutationMutex.withLock {
        // Row and size limits for the account read.
        val rows: CachedWorkspaceRows = dao.readAccount(
            ownerKeyHash(ownerKey),
            MAX_STREAMS, MAX_TOPICS, MAX_MESSAGES, MAX_CONVERSATIONS, MAX_FOLDERS, MAX_USERS, MAX_STREAM_BINDINGS, MAX_ENCRYPTED_BYTES
        )
        // Receives the plain owner key, while the DAO query received only its hash.
        decodeRows(ownerKey, rows)
    }
}
