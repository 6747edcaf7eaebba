/*
 * Describes a DELETE call on one messenger stream binding, sending an empty body and typing the
 * response as String.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Deletes one stream binding. */
class DeleteStreamBindingRequest(bindingUuid: String) :
    ApiRequest<EmptyRequestData, String, ApiError> {
    override val method: HTTPMethod = HTTPMethod.DELETE
    /**
     * The binding id is not kept as a property. It exists only inside this path, inserted as
     * given.
     */
    override val url: String = "/api/workspace/v1/messenger/stream_bindings/$bindingUuid"

    override val data: EmptyRequestData = EmptyRequestData()
}
