/*
 * Yields only the true values of its upstream Boolean flow by collecting it through
 * FilterCollector.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(FilterCollector(collector))
    }
}
