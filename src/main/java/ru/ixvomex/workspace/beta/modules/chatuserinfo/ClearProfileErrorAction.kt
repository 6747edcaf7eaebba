/*
 * Wraps the view model's profile error reset as a no-argument function value, so it can be passed
 * wherever a plain callback is expected.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

internal class ClearProfileErrorAction(
    private val viewModel: ChatUserInfoViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearProfileError()
    }
}
