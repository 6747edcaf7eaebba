/*
 * Describes a POST call with an empty body that invokes an action on one external bridge instance,
 * typed to yield an ExternalBridgeInstanceResponse or ApiError.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class ChangeExternalBridgeInstanceStatusRequest(
    instanceUuid: String,
    action: ExternalBridgeInstanceAction,
) : ApiRequest<EmptyRequestData, ExternalBridgeInstanceResponse, ApiError> {
    override val method = HTTPMethod.POST
    /**
     * The UUID goes through canonicalExternalIntegrationUuid before use, and the action's path
     * fills the segment before /invoke.
     */
    override val url = "/api/workspace/v1/messenger/external_bridge_instances/${instanceUuid.canonicalExternalIntegrationUuid()}/actions/${action.path}/invoke"
    override val data = EmptyRequestData()
}
