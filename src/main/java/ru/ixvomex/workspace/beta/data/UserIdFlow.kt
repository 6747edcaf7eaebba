/*
 * Cold flow of the current user id: each collect runs the preferences source through a
 * UserIdCollector, which resolves one id per snapshot.
 */
package ru.ixvomex.workspace.beta.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserIdFlow(
    private val source: Flow<Preferences>,
    private val repository: ApiKeyRepository,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(UserIdCollector(collector, repository))
    }
}
