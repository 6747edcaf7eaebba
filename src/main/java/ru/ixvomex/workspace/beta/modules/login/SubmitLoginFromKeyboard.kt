/*
 * Keyboard submission takes the same path as a click and calls onLoginClick.
 */
package ru.ixvomex.workspace.beta.modules.login

internal suspend fun submitLoginFromKeyboard(viewModel: LoginViewModel) {
    viewModel.onLoginClick()
}
