/*
 * Maps a bridge instance response to its uuid, for use as a key selector function.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceResponse

internal object InstanceUuidGetter : (ExternalBridgeInstanceResponse) -> String {
    override fun invoke(instance: ExternalBridgeInstanceResponse): String = instance.uuid
}
