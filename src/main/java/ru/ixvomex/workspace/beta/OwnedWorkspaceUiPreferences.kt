/*
 * Pairs workspace UI preferences with an owner key, which may be null.
 */
package ru.ixvomex.workspace.beta

import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferences

data class OwnedWorkspaceUiPreferences(
    val ownerKey: String?,
    val preferences: WorkspaceUiPreferences,
)
