/*
 * Retries one operation in one of two ways. If the operation requires confirmation, only its uuid
 * is staged in shared state. Otherwise the view model's retryOperation is called at once, with
 * false as the second argument.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.runtime.MutableState
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse

internal class RetryOperationAction(
    private val operation: ExternalOperationResponse,
    private val viewModel: ExternalIntegrationsViewModel,
    private val retryOperationUuid: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (operation.retryRequiresConfirmation) retryOperationUuid.value = operation.uuid
        else viewModel.retryOperation(operation, false)
    }
}
