/*
 * Wraps the view model's retry call as a reusable no-argument callback object.
 */
package ru.ixvomex.workspace.beta.modules.topics

internal class RetryCallback(
    private val viewModel: TopicsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
