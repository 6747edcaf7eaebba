/*
 * Describes a POST that creates a messenger folder, sending the title as JSON with the API key;
 * replies map to AddFolderResponseData or ApiError.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class AddFolderRequest(
    title: String
) : ApiRequest<AddFolderRequestData, AddFolderResponseData, ApiError> {
    override val shouldApplySuffix: Boolean = false
    override val method = HTTPMethod.POST
    override val requiresApiKey = true
    override val isJson = true
    override val url = "/api/workspace/v1/messenger/folders/"
    /**
     * Fixed at construction, so each new title needs a new request instance.
     */
    override val data = AddFolderRequestData(title = title)
}
