/*
 * Passes a value downstream only when it is the Boolean true, so false values are dropped.
 */
package ru.ixvomex.workspace.beta

import kotlinx.coroutines.flow.FlowCollector

internal class FilterCollector<T>(
    private val collector: FlowCollector<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value as Boolean) {
            collector.emit(value)
        }
    }
}
