/*
 * Builds the POST that creates a stream, sending name, description, an optional direct user UUID
 * and two optional flags in the body, and expects the created Stream back.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class AddStreamRequest(
    name: String,
    description: String,
    directUserUuid: String?,
    inviteOnly: Boolean? = null,
    announce: Boolean? = null
) : ApiRequest<AddStreamRequestData, Stream, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/streams/"
    /**
     * Unlike the other requests in these files, this one overrides requiresApiKey to true.
     */
    override val requiresApiKey = true
    override val data: AddStreamRequestData = AddStreamRequestData(
        name = name,
        description = description,
        directUserUuid = directUserUuid,
        inviteOnly = inviteOnly,
        announce = announce
    )
}
