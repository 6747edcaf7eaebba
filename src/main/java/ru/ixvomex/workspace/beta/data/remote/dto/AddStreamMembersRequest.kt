/*
 * Builds the POST that adds users to a stream: the stream UUID goes into the URL path, the user
 * UUIDs go into the body, and the reply is a list of StreamBindingResponseData.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class AddStreamMembersRequest(
    streamUuid: String,
    memberUserUuids: List<String>
) : ApiRequest<AddStreamMembersRequestData, List<StreamBindingResponseData>, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/streams/$streamUuid/actions/add_users/invoke"
    override val data: AddStreamMembersRequestData = AddStreamMembersRequestData(
        member = memberUserUuids
    )
}
