/*
 * Callable that forwards each invocation to the view model's toggleMuted.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

internal class ToggleMutedAction(
    private val viewModel: ChannelInfoViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.toggleMuted()
    }

}
