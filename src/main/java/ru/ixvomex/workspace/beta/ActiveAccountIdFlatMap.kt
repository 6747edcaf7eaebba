/*
 * Re-emits every value of the repository's active-account-id flow into the given collector and
 * suspends until that flow completes.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class ActiveAccountIdFlatMap(private val model: UserViewModel) {
    suspend fun transform(
        collector: FlowCollector<String?>,
        @Suppress("UNUSED_PARAMETER") storageReady: Boolean,
    ) {
        collector.emitAll(model.repo.getActiveAccountIdFlow())
    }
}
