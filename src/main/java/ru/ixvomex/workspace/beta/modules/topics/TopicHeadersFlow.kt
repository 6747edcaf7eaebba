/*
 * Wraps an upstream flow so that every collection of it feeds a new TopicHeadersCollector, which
 * turns each value into a list of topic headers.
 */
package ru.ixvomex.workspace.beta.modules.topics

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.ixvomex.workspace.beta.modules.chatchannels.TopicHeader

class TopicHeadersFlow<T>(
    private val upstream: Flow<T>,
    private val viewModel: TopicsViewModel,
) : Flow<List<TopicHeader>> {
    override suspend fun collect(collector: FlowCollector<List<TopicHeader>>) {
        upstream.collect(TopicHeadersCollector(collector, viewModel))
    }
}
