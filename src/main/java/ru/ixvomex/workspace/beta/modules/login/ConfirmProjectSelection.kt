package ru.ixvomex.workspace.beta.modules.login

/**
 * Suspend wrapper, so callers must launch it from a coroutine scope.
 */
private suspend fun confirmProjectSelection(viewModel: LoginViewModel) {
    viewModel.onProjectConfirm()
}
