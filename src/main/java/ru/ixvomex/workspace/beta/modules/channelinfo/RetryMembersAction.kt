package ru.ixvomex.workspace.beta.modules.channelinfo

private class RetryMembersAction(
    private val receiver: ChannelInfoViewModel
) : () -> Unit {

    /**
     * Callback wrapper; the retry itself is handled by the view model.
     */
    override fun invoke() {
        receiver.retryMembers()
    }

}
