/*
 * Callable that forwards each invocation to the view model's retryMembers.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

internal class RetryMembersAction(
    private val viewModel: ChannelInfoViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.retryMembers()
    }

}
