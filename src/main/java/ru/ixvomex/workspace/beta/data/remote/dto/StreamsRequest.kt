/*
 * Describes a GET call that lists messenger streams. It sends an empty body and expects a List of
 * Stream or an ApiError back.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class StreamsRequest : ApiRequest<EmptyRequestData, List<Stream>, ApiError> {

    override val method: HTTPMethod = HTTPMethod.GET

    /**
     * Sets requiresApiKey to true explicitly; that is also the ApiRequest default.
     */
    override val requiresApiKey: Boolean = true

    override val url: String = "/api/workspace/v1/messenger/streams/"

    /**
     * A data value is supplied even for GET because ApiRequest declares the member.
     */
    override val data: EmptyRequestData = EmptyRequestData()
}
