/*
 * Sync states serialize by constant name, so renaming one changes the stored form.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

@Serializable
enum class PersistedDraftSyncStatus {
    LOCAL,
    SAVING,
    SAVED,
    FAILED,
    CONFLICT,
    DELETING,
}
