/*
 * Function-object adapter that passes each OTP string, unchanged, to the view model's
 * onOtpTextChange.
 */
package ru.ixvomex.workspace.beta.modules.login

internal class OtpTextChangeCallback(
    private val viewModel: LoginViewModel,
) : (String) -> Unit {
    override fun invoke(otp: String) {
        viewModel.onOtpTextChange(otp)
    }
}
