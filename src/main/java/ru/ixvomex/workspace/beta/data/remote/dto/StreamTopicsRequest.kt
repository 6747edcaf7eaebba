package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * Loads the topics of one stream; the stream uuid goes out as the stream_uuid query parameter.
 */
class StreamTopicsRequest(
    streamUuid: String,
) : ApiRequest<StreamBindingsRequestData, List<TopicsResponseData>, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    override val url: String = "/api/workspace/v1/messenger/stream_topics/"
    override val data = StreamBindingsRequestData(streamUuid = streamUuid)
}
