/*
 * Builds a POST request that creates a topic inside a stream and expects TopicsResponseData back.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class CreateTopicRequest(
    name: String,
    streamUuid: String
) : ApiRequest<CreateTopicRequestData, TopicsResponseData, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/stream_topics/"
    /**
     * The stream uuid is sent under the field name stream, and name is passed through unchanged.
     */
    override val data: CreateTopicRequestData = CreateTopicRequestData(
        name = name,
        stream = streamUuid
    )
}
