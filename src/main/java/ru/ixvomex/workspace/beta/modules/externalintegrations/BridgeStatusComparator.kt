/*
 * Orders bridge instances by the rank externalBridgeStatusSortRank gives each status, lower ranks
 * first; instances whose statuses share a rank compare as 0.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse

internal class BridgeStatusComparator : Comparator<ExternalBridgeInstanceResponse> {
    override fun compare(
        first: ExternalBridgeInstanceResponse,
        second: ExternalBridgeInstanceResponse,
    ): Int = compareValues(
        externalBridgeStatusSortRank(first.status),
        externalBridgeStatusSortRank(second.status),
    )
}
