/*
 * Lists bridge instances with a GET that has no parameters. Each element carries a status and
 * revision but no entity tag.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** The bridge instances of the workspace (provider administrators only). */
class ExternalBridgeInstancesRequest : ApiRequest<EmptyRequestData, List<ExternalBridgeInstanceResponse>, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    override val url: String = "/api/workspace/v1/messenger/external_bridge_instances/"
    /**
     * EmptyRequestData fills the interface's data slot, since this call has nothing to send.
     */
    override val data: EmptyRequestData = EmptyRequestData()
}
