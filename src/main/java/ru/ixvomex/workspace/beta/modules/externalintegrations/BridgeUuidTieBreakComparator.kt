/*
 * Adds a uuid tie-break to another comparator, so instances that previous ranks equal still get a
 * set order.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse

internal class BridgeUuidTieBreakComparator(private val previous: Comparator<ExternalBridgeInstanceResponse>) :
    Comparator<ExternalBridgeInstanceResponse> {
    /**
     * A nonzero result from previous, such as -1, is returned as is; only a 0 falls through to
     * comparing the two uuids.
     */
    override fun compare(
        first: ExternalBridgeInstanceResponse,
        second: ExternalBridgeInstanceResponse,
    ): Int = previous.compare(first, second).takeIf { it != 0 } ?: compareValues(first.uuid, second.uuid)
}
