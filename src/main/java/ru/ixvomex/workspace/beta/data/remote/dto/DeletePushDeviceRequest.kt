/*
 * Describes a DELETE call that removes one push-device registration by its id, with an empty body.
 * Because it is a data class, two requests with the same id compare equal.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Deletes one push-device registration. */
data class DeletePushDeviceRequest(
    private val registrationUuid: String,
) : ApiRequest<EmptyRequestData, String, ApiError> {
    override val method: HTTPMethod = HTTPMethod.DELETE
    /**
     * The id is inserted verbatim, so an empty id gives a path that ends in "push_devices/".
     */
    override val url: String = "/api/workspace/v1/push_devices/$registrationUuid"
    override val data: EmptyRequestData = EmptyRequestData()
}
