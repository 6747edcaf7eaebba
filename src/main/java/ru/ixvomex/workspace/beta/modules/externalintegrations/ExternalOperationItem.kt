/*
 * Renders one operation row of a lazy list as an ExternalOperationCard. It finds the operation's
 * account by uuid in accounts to supply the server URL. Retry is wired to the view model and
 * retryOperationUuid, discard to discardOperationUuid, and opening the platform error to
 * platformError.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountResponse
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse

@Composable
internal fun LazyItemScope.ExternalOperationItem(
    index: Int,
    items: List<ExternalOperationResponse>,
    busy: Boolean,
    retryOperationUuid: MutableState<String?>,
    viewModel: ExternalIntegrationsViewModel,
    discardOperationUuid: MutableState<String?>,
    platformError: MutableState<String?>,
    accounts: State<List<ExternalAccountResponse>>,
) {
    // index must lie within items, or this throws IndexOutOfBoundsException.
    val operation = items[index]
    // Server URL of the operation's account, empty when the account is not found.
    val account = accounts.value.firstOrNull { it.uuid == operation.externalAccountUuid }
    // When several accounts share the uuid, firstOrNull takes the first. A missing settings object
    // also yields an empty URL. Reading accounts.value here makes the row recompose when the
    // account list changes.
    val serverUrl = account?.settings?.serverUrl.orEmpty()
    ExternalOperationCard(
        operation = operation,
        serverUrl = serverUrl,
        busy = busy,
        onRetry = RetryOperationAction(operation, viewModel, retryOperationUuid),
        onDiscard = DiscardOperationAction(operation, discardOperationUuid),
        onOpenPlatformError = OperationOpenErrorAction(platformError),
    )
}
