/*
 * Adapts a no-argument callback so that each call reaches the view model's onBackFromOtp.
 */
package ru.ixvomex.workspace.beta.modules.login

internal class BackFromOtpCallback(
    private val viewModel: LoginViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.onBackFromOtp()
    }
}
