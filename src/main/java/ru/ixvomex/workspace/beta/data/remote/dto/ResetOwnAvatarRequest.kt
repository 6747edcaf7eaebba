/*
 * Describes a POST that resets a user's avatar. It sends an empty body and expects user data back.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class ResetOwnAvatarRequest(
    userUuid: String
) : ApiRequest<EmptyRequestData, UserResponseData, ApiError> {

    override val method: HTTPMethod = HTTPMethod.POST

    /**
     * The user UUID goes into the path exactly as given, with no canonicalizing step.
     */
    override val url: String = "/api/workspace/v1/messenger/users/$userUuid/actions/avatar_reset/invoke"

    override val data: EmptyRequestData = EmptyRequestData()
}
