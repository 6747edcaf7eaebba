/*
 * Maps each list from upstream to the stream whose uuid equals model.streamUuid, or null if none
 * matches, emitting one value per upstream list.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal class ChannelInfoStreamFlow(
    private val upstream: Flow<List<Stream>>,
    private val model: ChannelInfoViewModel
) : Flow<Stream?> {

    override suspend fun collect(collector: FlowCollector<Stream?>) {
        upstream.collect(object : FlowCollector<List<Stream>> {
            override suspend fun emit(value: List<Stream>) {
                // model.streamUuid is read again for every list, so a changed uuid takes effect on
                // the next upstream emission.
                collector.emit(value.firstOrNull { it.uuid == model.streamUuid })
            }
        })
    }

}
