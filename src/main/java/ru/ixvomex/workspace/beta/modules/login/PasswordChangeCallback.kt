/*
 * Function-object adapter that passes each password string, unchanged, to the view model's
 * onPasswordChange.
 */
package ru.ixvomex.workspace.beta.modules.login

internal class PasswordChangeCallback(
    private val viewModel: LoginViewModel,
) : (String) -> Unit {
    override fun invoke(password: String) {
        viewModel.onPasswordChange(password)
    }
}
