/*
 * Casts each upstream value to WorkspaceUiPreferences and wraps it with the account id given at
 * construction. Then it passes the resulting OwnedWorkspaceUiPreferences on to the downstream
 * collector.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.FlowCollector
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferences

internal class AccountPreferencesMapCollector<T>(
    private val collector: FlowCollector<OwnedWorkspaceUiPreferences>,
    private val accountId: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as WorkspaceUiPreferences
        collector.emit(
            OwnedWorkspaceUiPreferences(
                ownerKey = accountId,
                preferences = preferences,
            ),
        )
    }
}
