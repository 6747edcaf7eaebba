/*
 * Describes a GET for message reactions filtered by user UUID, which is wrapped in
 * MessageReactionsRequestData, and expects a list of MessageReaction back.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class MessageReactionsRequest(userUuid: String) : ApiRequest<MessageReactionsRequestData, List<MessageReaction>, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    /**
     * Unlike the two read-marking requests, this one overrides requiresApiKey to true.
     */
    override val requiresApiKey: Boolean = true
    override val url: String = "/api/workspace/v1/messenger/message_reactions/"
    override val data: MessageReactionsRequestData = MessageReactionsRequestData(userUuid)
}
