/*
 * Builds a suspend block that, when it runs, rejects a blank owner key and then clears that
 * owner's account rows while holding mutationMutex. The blank check runs only when the block is
 * invoked, not when clearAccountWork is called.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal fun RoomWorkspaceSnapshotStore.clearAccountWork(
    ownerKey: String
): suspend CoroutineScope.() -> Unit = {
    require(ownerKey.isNotBlank()) {
        "Snapshot owner must not be blank"
    }
    mutationMutex.withLock {
        dao.clearAccount(ownerKeyHash(ownerKey))
    }
}
