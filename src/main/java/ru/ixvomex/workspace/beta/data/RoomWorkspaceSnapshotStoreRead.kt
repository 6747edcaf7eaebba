package ru.ixvomex.workspace.beta.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Validation and the read run only when the returned lambda is invoked.
 */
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
            1000, 10000, 5000, 100, 500, 10000, 50000, 1052672
        )
        // The DAO receives the hashed key; decoding receives the raw ownerKey.
        decodeRows(ownerKey, rows)
    }
}
