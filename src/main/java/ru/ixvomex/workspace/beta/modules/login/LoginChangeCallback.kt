/*
 * Function-object adapter that passes each login string, unchanged, to the view model's
 * onLoginChange.
 */
package ru.ixvomex.workspace.beta.modules.login

internal class LoginChangeCallback(
    private val viewModel: LoginViewModel,
) : (String) -> Unit {
    override fun invoke(login: String) {
        viewModel.onLoginChange(login)
    }
}
