/*
 * Describes a POST that marks one stream topic as read, with no request body, TopicsResponseData
 * expected in reply and ApiError on failure.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class MarkTopicReadRequest(topicUuid: String) : ApiRequest<EmptyRequestData, TopicsResponseData, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    /**
     * Topics go under the stream_topics path, while stream reads use the streams path.
     */
    override val url: String = "/api/workspace/v1/messenger/stream_topics/$topicUuid/actions/read/invoke"
    override val data: EmptyRequestData = EmptyRequestData()
}
