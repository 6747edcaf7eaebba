/*
 * Callback bound to one topic when it is constructed; invoking it passes that topic's uuid to
 * selectForwardTopic on the view model.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

internal class SelectForwardTopicAction(
    private val viewModel: ChatDialogViewModel,
    private val topic: TopicsResponseData,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectForwardTopic(topic.uuid)
    }
}
