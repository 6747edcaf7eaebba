/*
 * Maps an external operation response to its uuid, for use as a key selector function.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalOperationResponse

internal object OperationUuidGetter : (ExternalOperationResponse) -> String {
    override fun invoke(operation: ExternalOperationResponse): String = operation.uuid
}
