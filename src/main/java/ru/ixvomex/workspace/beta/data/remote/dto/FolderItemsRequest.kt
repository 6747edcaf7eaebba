package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Loads every folder item of the caller's folders. */
class FolderItemsRequest : ApiRequest<EmptyRequestData, List<FolderItemResponseData>, ApiError> {
    override val method = HTTPMethod.GET
    override val url = "/api/workspace/v1/messenger/folder_items/"
    override val data: EmptyRequestData = EmptyRequestData()
}

/** Puts a chat into a folder as a JSON body. */
class AddFolderItemRequest(
    folderUuid: String,
    streamUuid: String,
) : ApiRequest<AddFolderItemRequestData, FolderItemResponseData, ApiError> {
    override val method = HTTPMethod.POST
    override val url = "/api/workspace/v1/messenger/folder_items/"
    override val data = AddFolderItemRequestData(folderUuid = folderUuid, streamUuid = streamUuid)
}

/** Takes a chat out of its folder; the reply is taken as a raw String. */
class DeleteFolderItemRequest(folderItemUuid: String) : ApiRequest<EmptyRequestData, String, ApiError> {
    override val method = HTTPMethod.DELETE
    override val url = "/api/workspace/v1/messenger/folder_items/$folderItemUuid"
    override val data: EmptyRequestData = EmptyRequestData()
}
