/*
 * Renders one bridge instance card of a lazy list, picking the instance by index from items. Its
 * action handler is built inside remember and gets the view model, the instance and all three
 * MutableState holders, so the handler works on the same state the caller owns. The scope
 * parameter is not used here.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse

/**
 * The holders are passed as MutableState objects, not as their current values, so the handler can
 * read and set what the caller sees.
 */
internal class BridgeItemContent(
    private val items: List<ExternalBridgeInstanceResponse>,
    private val busy: Boolean,
    private val viewModel: ExternalIntegrationsViewModel,
    private val bridgeActionUuid: MutableState<String?>,
    private val bridgeActionRevision: MutableState<Int?>,
    private val bridgeActionName: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val instance = items[index]
        // The action is remembered against the instance and all three state holders, so it is rebuilt
        // only when one of those changes.
        ExternalBridgeInstanceCard(
            instance = instance,
            busy = busy,
            onAction = remember(viewModel, instance, bridgeActionUuid, bridgeActionRevision, bridgeActionName) {
                BridgeInstanceActionHandler(
                    viewModel = viewModel,
                    instance = instance,
                    bridgeActionUuid = bridgeActionUuid,
                    bridgeActionRevision = bridgeActionRevision,
                    bridgeActionName = bridgeActionName,
                )
            },
        )
    }
}
