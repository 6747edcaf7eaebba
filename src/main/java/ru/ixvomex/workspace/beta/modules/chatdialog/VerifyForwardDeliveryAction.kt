/*
 * Callback object that calls verifyForwardDelivery on the held view model each time it is invoked.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

internal class VerifyForwardDeliveryAction(
    private val viewModel: ChatDialogViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.verifyForwardDelivery()
    }
}
