/*
 * Suspend wrapper that passes project confirmation to the view model's onProjectConfirm.
 */
package ru.ixvomex.workspace.beta.modules.login

internal suspend fun confirmProjectSelection(viewModel: LoginViewModel) {
    viewModel.onProjectConfirm()
}
