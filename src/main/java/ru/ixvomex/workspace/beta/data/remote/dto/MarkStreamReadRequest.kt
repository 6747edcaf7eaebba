/*
 * Describes a POST that marks one stream as read, with no request body, a Stream expected in reply
 * and ApiError on failure.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class MarkStreamReadRequest(streamUuid: String) : ApiRequest<EmptyRequestData, Stream, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    /**
     * The stream UUID is used only here, as the path segment before the read action.
     */
    override val url: String = "/api/workspace/v1/messenger/streams/$streamUuid/actions/read/invoke"
    override val data: EmptyRequestData = EmptyRequestData()
}
