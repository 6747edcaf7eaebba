/*
 * Describes a DELETE of one messenger folder with an empty body.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class DeleteFolderRequest(folderUuid: String) : ApiRequest<EmptyRequestData, String, ApiError> {
    override val method: HTTPMethod = HTTPMethod.DELETE

    /**
     * folderUuid goes into the path exactly as given, with no trimming, case change or format
     * check.
     */
    override val url: String = "/api/workspace/v1/messenger/folders/$folderUuid"

    override val data: EmptyRequestData = EmptyRequestData()
}
