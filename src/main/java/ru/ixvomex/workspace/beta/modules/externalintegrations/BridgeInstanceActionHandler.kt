/*
 * Handles an action picked for one bridge instance. A RESUME action goes straight to the view
 * model. Any other action is only staged in three shared UI states, and a later step that observes
 * them acts on it.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.runtime.MutableState
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceAction
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse

internal class BridgeInstanceActionHandler(
    private val viewModel: ExternalIntegrationsViewModel,
    private val instance: ExternalBridgeInstanceResponse,
    private val bridgeActionUuid: MutableState<String?>,
    private val bridgeActionRevision: MutableState<Int?>,
    private val bridgeActionName: MutableState<String?>,
) : (ExternalBridgeInstanceAction) -> Unit {
    override fun invoke(action: ExternalBridgeInstanceAction) {
        // Only RESUME skips staging. Every other action overwrites all three states together, so
        // the uuid, revision and action path always describe the same instance.
        if (action == ExternalBridgeInstanceAction.RESUME)
            viewModel.changeBridgeInstanceStatus(instance, action)
        else {
            bridgeActionUuid.value = instance.uuid
            bridgeActionRevision.value = instance.revision
            bridgeActionName.value = action.path
        }
    }
}
