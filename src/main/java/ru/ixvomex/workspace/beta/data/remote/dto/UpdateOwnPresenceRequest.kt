/*
 * Builds a POST request that sets a user's presence from a required status plus optional emoji and
 * text, wrapping them in UpdateOwnPresenceRequestData and expecting UserResponseData or ApiError.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class UpdateOwnPresenceRequest(
    userUuid: String,
    status: String,
    emoji: String?,
    text: String?,
): ApiRequest<UpdateOwnPresenceRequestData, UserResponseData, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    /**
     * Asks for nulls to be encoded explicitly, so a null emoji or text is not simply left out.
     */
    override val encodeExplicitNulls: Boolean = true
    override val url: String = "/api/workspace/v1/messenger/users/$userUuid/actions/presence/invoke"
    override val data: UpdateOwnPresenceRequestData = UpdateOwnPresenceRequestData(
        status = status,
        emoji = emoji,
        text = text
    )
}
