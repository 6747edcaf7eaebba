/*
 * Builds the PUT request that replaces the Zulip provider policy and expects the policy back. The
 * limits and any CA certificates go through validation helpers while the object is built. The
 * entity tag is sent as If-Match. Null fields are asked to be written explicitly.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

internal class UpdateExternalProviderPolicyRequest(
    enabled: Boolean,
    limits: ExternalProviderLimits,
    customCaCertificatesPem: List<String>?,
    entityTag: String,
) : ApiRequest<UpdateExternalProviderPolicyRequestData, ExternalProviderPolicyResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.PUT
    override val url: String = "/api/workspace/v1/messenger/external_provider_policies/zulip"
    override val data = UpdateExternalProviderPolicyRequestData(
        settings = ExternalProviderPolicySettingsRequest(
            provider = "zulip",
            enabled = enabled,
            limits = validateExternalProviderLimits(limits),
            customCa = customCaCertificatesPem?.let {
                // Reached only for a non-null list. A null list leaves customCa null.
                ExternalProviderCustomCaRequest(validateExternalProviderCaCertificates(it))
            },
        ),
    )
    override val additionalHeaders: Map<String, String> = mapOf(
        "If-Match" to requireStrongExternalEntityTag(entityTag),
    )
    /**
     * Asks for null fields to be encoded explicitly, so a null customCa is meant to be written as
     * null rather than left out of the body.
     */
    override val encodeExplicitNulls: Boolean = true
}
