/*
 * Builds a POST that pins one folder item, with the item id in the path, an empty body, and a
 * plain String result.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

internal class PinFolderItemRequest(
    folderItemUuid: String,
) : ApiRequest<EmptyRequestData, String, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    /**
     * folderItemUuid goes into the path unchanged, while the move request canonicalizes its ids
     * first.
     */
    override val url: String = "/api/workspace/v1/messenger/folder_items/$folderItemUuid/actions/pin/invoke"
    override val data: EmptyRequestData = EmptyRequestData()
}
