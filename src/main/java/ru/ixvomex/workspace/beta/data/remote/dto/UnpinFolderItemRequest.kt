/*
 * Describes a POST call that unpins one messenger folder item, sending an empty body and typing
 * its response as String with ApiError for failures.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class UnpinFolderItemRequest(folderItemUuid: String) :
    ApiRequest<EmptyRequestData, String, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    /**
     * The UUID is inserted into the path as given.
     */
    override val url: String =
        "/api/workspace/v1/messenger/folder_items/$folderItemUuid/actions/unpin/invoke"
    override val data: EmptyRequestData = EmptyRequestData()
}
