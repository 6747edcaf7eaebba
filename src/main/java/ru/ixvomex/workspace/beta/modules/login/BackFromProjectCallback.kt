/*
 * Adapts a no-argument callback so that each call reaches the view model's onBackFromProject.
 */
package ru.ixvomex.workspace.beta.modules.login

internal class BackFromProjectCallback(
    private val viewModel: LoginViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onBackFromProject()
    }
}
