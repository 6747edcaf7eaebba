package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * Sets the notification mode of one topic, as StreamNotificationsRequest does for a stream; the
 * reply decodes as the updated topic.
 */
class TopicNotificationsRequest(
    topicUuid: String,
    notificationMode: String,
) : ApiRequest<StreamNotificationsRequestData, TopicsResponseData, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/stream_topics/$topicUuid/actions/notifications/invoke"
    override val data = StreamNotificationsRequestData(notificationMode = notificationMode)
}
