/*
 * Builds a POST that invokes a suspension action on the zulip external provider policy, typed to
 * return an ExternalProviderPolicyResponse or an ApiError.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class ChangeExternalProviderSuspensionRequest(
    action: ExternalProviderSuspensionAction
) : ApiRequest<EmptyRequestData, ExternalProviderPolicyResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    /**
     * The action's path is the only variable URL segment.
     */
    override val url: String = "/api/workspace/v1/messenger/external_provider_policies/zulip/actions/${action.path}/invoke"
    /**
     * No body is sent.
     */
    override val data: EmptyRequestData = EmptyRequestData()
}
