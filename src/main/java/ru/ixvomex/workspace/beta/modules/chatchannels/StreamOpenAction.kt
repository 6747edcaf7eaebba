/*
 * Click handler that hands its stored stream to onOpenChannel.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal class StreamOpenAction(
    private val onOpenChannel: (Stream) -> Unit,
    private val stream: Stream,
) : () -> Unit {
    override fun invoke() {
        onOpenChannel(stream)
    }
}
