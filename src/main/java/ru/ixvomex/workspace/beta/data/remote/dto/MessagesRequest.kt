package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * One page of up to limit messages of a stream (or one of its topics), starting next to the anchor
 * message when one is given. A GET, so every value travels as a query parameter.
 */
class MessagesRequest(
    streamUuid: String,
    topicUuid: String?,
    limit: Int,
    anchor: String? = null,
    sortDirection: MessageSortDirection,
) : ApiRequest<MessagesRequestData, List<MessageResponse>, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    override val url: String = "/api/workspace/v1/messenger/messages/"
    override val data: MessagesRequestData = MessagesRequestData(
        streamUuid = streamUuid,
        topicUuid = topicUuid,
        limit = limit,
        anchor = anchor,
        sortDirection = sortDirection,
    )
}
