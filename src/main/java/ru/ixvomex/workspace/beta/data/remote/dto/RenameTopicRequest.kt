/*
 * Describes a PUT that renames one topic by UUID, sending only the new name and expecting topic
 * data back.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class RenameTopicRequest(
    topicUuid: String,
    name: String,
) : ApiRequest<RenameTopicRequestData, TopicsResponseData, ApiError> {
    override val method: HTTPMethod = HTTPMethod.PUT
    /**
     * The topic UUID goes into the path as given, without encoding.
     */
    override val url: String = "/api/workspace/v1/messenger/stream_topics/$topicUuid"
    override val data: RenameTopicRequestData = RenameTopicRequestData(name = name)
}
