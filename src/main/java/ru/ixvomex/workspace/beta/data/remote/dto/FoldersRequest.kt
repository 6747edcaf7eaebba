/*
 * Describes a GET request for the messenger folder list, decoded as a list of FolderResponseData,
 * with an empty body and the API key flag set.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

internal class FoldersRequest : ApiRequest<EmptyRequestData, List<FolderResponseData>, ApiError> {
    override val shouldApplySuffix = false
    override val method = HTTPMethod.GET
    override val url = "/api/workspace/v1/messenger/folders/"
    override val requiresApiKey = true
    override val data: EmptyRequestData = EmptyRequestData()
}
