/*
 * Returns the given query state as its result, whatever streams list and topics map are supplied.
 */
package ru.ixvomex.workspace.beta

import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState

private suspend fun resolveCatalogState(
    state: QueryState,
    streams: List<Stream>,
    topics: Map<String, List<TopicsResponseData>>
): QueryState {
    return state
}
