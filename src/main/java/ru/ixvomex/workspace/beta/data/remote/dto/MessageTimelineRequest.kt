package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * One page of up to limit messages of a timeline ("feed", "starred", "pinned", "mentions", or
 * "stream" with its stream uuid): without a page marker the newest page, with one the page before
 * it. A GET, so every value travels as a query parameter.
 */
class MessageTimelineRequest(
    kind: String,
    streamUuid: String?,
    limit: Int,
    pageMarker: String? = null,
) : ApiRequest<MessageTimelineRequestData, MessageTimelinePage, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    override val url: String = "/api/workspace/v1/messenger/timelines/$kind/"
    override val data: MessageTimelineRequestData = MessageTimelineRequestData(streamUuid, limit, pageMarker)
}
