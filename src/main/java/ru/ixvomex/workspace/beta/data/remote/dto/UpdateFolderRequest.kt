/*
 * Builds the PUT request that sets a folder's title and optional background colour and expects the
 * folder data in reply.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

internal class UpdateFolderRequest(
    folderUuid: String,
    title: String,
    backgroundColorValue: Long? = null,
) : ApiRequest<UpdateFolderRequestData, FolderResponseData, ApiError> {

    override val method: HTTPMethod = HTTPMethod.PUT
    /**
     * The folder id goes into the path as given, and no If-Match header is added.
     */
    override val url: String = "/api/workspace/v1/messenger/folders/$folderUuid"
    override val data = UpdateFolderRequestData(
        title = title,
        backgroundColorValue = backgroundColorValue,
    )
}
