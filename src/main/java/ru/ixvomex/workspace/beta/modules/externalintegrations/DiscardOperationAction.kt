/*
 * Stages a discard by writing the operation's uuid into shared state. Nothing is discarded here;
 * an observer of that state must act on it.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.runtime.MutableState
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse

internal class DiscardOperationAction(
    private val operation: ExternalOperationResponse,
    private val discardOperationUuid: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        discardOperationUuid.value = operation.uuid
    }
}
