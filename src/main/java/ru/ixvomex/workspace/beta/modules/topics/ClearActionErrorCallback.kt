/*
 * Wraps the view model's action-error clearing as a reusable no-argument callback object.
 */
package ru.ixvomex.workspace.beta.modules.topics

internal class ClearActionErrorCallback(
    private val viewModel: TopicsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearActionError()
    }
}
