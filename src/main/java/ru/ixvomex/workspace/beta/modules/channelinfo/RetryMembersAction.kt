package ru.ixvomex.workspace.beta.modules.channelinfo

internal class RetryMembersAction(
    private val receiver: ChannelInfoViewModel
) : () -> Unit {

    /**
     * Callback wrapper; the retry itself is handled by the view model.
     */
    override fun invoke() {
        receiver.retryMembers()
    }

}
