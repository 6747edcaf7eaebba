/*
 * Suspend entry point that hands a login button click to the view model's onLoginClick.
 */
package ru.ixvomex.workspace.beta.modules.login

internal suspend fun submitLoginClick(viewModel: LoginViewModel) {
    viewModel.onLoginClick()
}
