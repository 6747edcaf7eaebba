/*
 * Maps an optional account id to a flow of owned UI preferences. It emits all of that flow into
 * the caller's collector and suspends until the flow ends.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onStart
import ru.ixvomex.workspace.beta.data.WorkspaceUiPreferences

internal class PreferencesFlatMap(private val model: UserViewModel) {
    suspend fun transform(collector: FlowCollector<OwnedWorkspaceUiPreferences>, accountId: String?) {
        // Without an account, one default entry with a null owner is emitted and the inner flow
        // completes at once.
        val emission: Flow<OwnedWorkspaceUiPreferences> = if (accountId == null) {
            flowOf(
                OwnedWorkspaceUiPreferences(
                    ownerKey = null,
                    preferences = WorkspaceUiPreferences(),
                ),
            )
        } else {
            AccountPreferencesMapFlow(
                upstream = model.uiPreferencesRepository.preferencesFlow(accountId),
                accountId = accountId,
            ).onStart {
                // A default null-owner entry is sent first, so collectors get a value before the
                // repository's first emission, which then carries the account id.
                DefaultPreferencesStart.emitTo(this)
            }
        }
        collector.emitAll(emission)
    }
}
