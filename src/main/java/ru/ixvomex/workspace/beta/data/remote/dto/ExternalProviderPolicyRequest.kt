package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** The Zulip provider policy (provider administrators only); its entity tag comes in the ETag header. */
class ExternalProviderPolicyRequest : ApiRequest<EmptyRequestData, ExternalProviderPolicyResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    override val url: String = "/api/workspace/v1/messenger/external_provider_policies/zulip"
    override val data: EmptyRequestData = EmptyRequestData()
}
