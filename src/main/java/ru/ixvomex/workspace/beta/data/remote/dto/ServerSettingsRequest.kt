/*
 * Describes a keyless GET request for the messenger server settings of a given server, typed to
 * decode ServerSettingsResponseData on success or ApiError on failure.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class ServerSettingsRequest(
    val baseUrl: String,
) : ApiRequest<EmptyRequestData, ServerSettingsResponseData, ApiError> {
    override val requiresApiKey: Boolean = false
    override val method: HTTPMethod = HTTPMethod.GET
    override val isAbsoluteUrl: Boolean = true
    /**
     * The expected response origin is the same base URL the request is built from.
     */
    override val expectedResponseOrigin: String = baseUrl
    /**
     * Joined as is, without trimming, so a baseUrl that ends in a slash yields a double slash
     * before api.
     */
    override val url: String = "${baseUrl}/api/workspace/v1/messenger/server_settings/"
    override val data: EmptyRequestData = EmptyRequestData()
}
