/*
 * Describes a GET request to the stream bindings endpoint, typed to decode a list of bindings or
 * an ApiError.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class StreamBindingsRequest(
    streamUuid: String? = null,
) : ApiRequest<StreamBindingsRequestData, List<StreamBindingResponseData>, ApiError> {

    override val method: HTTPMethod = HTTPMethod.GET
    override val url: String = "/api/workspace/v1/messenger/stream_bindings/"
    /**
     * A null streamUuid still yields a data object, with its field set to null.
     */
    override val data = StreamBindingsRequestData(
        streamUuid = streamUuid
    )

}
