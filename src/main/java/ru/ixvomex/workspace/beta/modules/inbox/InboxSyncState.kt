/*
 * Immutable inbox sync status whose defaults mean no owner, not refreshing, nothing loaded, no
 * usable snapshot and no error.
 */
package ru.ixvomex.workspace.beta.modules.inbox

data class InboxSyncState(
    val ownerKey: String? = null,
    val refreshing: Boolean = false,
    val hasLoaded: Boolean = false,
    val hasUsableSnapshot: Boolean = false,
    val error: String? = null,
)
