/*
 * Describes an authenticated DELETE of one message reaction, identified only by its UUID in the
 * URL path, with an empty request body.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class RemoveMessageReactionRequest(
    reactionUuid: String,
) : ApiRequest<EmptyRequestData, String, ApiError> {
    override val method: HTTPMethod = HTTPMethod.DELETE
    /**
     * The UUID is inserted as given, without encoding, so it must already form a valid path
     * segment.
     */
    override val url: String = "/api/workspace/v1/messenger/message_reactions/$reactionUuid"
    override val data: EmptyRequestData = EmptyRequestData()
    override val requiresApiKey: Boolean = true
}
