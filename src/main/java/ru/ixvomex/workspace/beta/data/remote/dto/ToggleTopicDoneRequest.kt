/*
 * Describes a POST call to a topic's toggle_done action. It sends an empty body and expects
 * TopicsResponseData or an ApiError back.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class ToggleTopicDoneRequest(
    topicUuid: String,
) : ApiRequest<EmptyRequestData, TopicsResponseData, ApiError> {

    override val method: HTTPMethod = HTTPMethod.POST

    /**
     * topicUuid, placed into the path as given, is the only thing that identifies the topic.
     */
    override val url: String = "/api/workspace/v1/messenger/stream_topics/$topicUuid/actions/toggle_done/invoke"

    override val data: EmptyRequestData = EmptyRequestData()
}
