/*
 * Builds a PUT request that sends push device data for one registration, typed to decode a
 * PushDeviceResponse or an ApiError.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

internal data class PutPushDeviceRequest(
    private val registrationUuid: String,
    override val data: PushDeviceRequestData
) : ApiRequest<PushDeviceRequestData, PushDeviceResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.PUT
    /**
     * The registration UUID is placed into the path as given, with no encoding.
     */
    override val url: String = "/api/workspace/v1/push_devices/$registrationUuid"
}
