/*
 * Describes a POST call that sets a stream's notification mode. The mode goes in the request body,
 * and the call expects a Stream or an ApiError back.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class StreamNotificationsRequest(
    streamUuid: String,
    notificationMode: String,
) : ApiRequest<StreamNotificationsRequestData, Stream, ApiError> {

    override val method: HTTPMethod = HTTPMethod.POST

    /**
     * streamUuid is placed into the path exactly as given.
     */
    override val url: String = "/api/workspace/v1/messenger/streams/$streamUuid/actions/notifications/invoke"

    override val data: StreamNotificationsRequestData = StreamNotificationsRequestData(
        notificationMode = notificationMode,
    )
}
