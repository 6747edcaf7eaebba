/*
 * Wraps the view model's toggleCurrentTopicDone call as a no-argument callback.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class ToggleCurrentTopicDone(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.toggleCurrentTopicDone()
}
