/*
 * Builds a conditional POST that invokes the reconnect action on an external messenger account,
 * deriving URL, body and header once at construction.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * The arguments are plain parameters, not properties, so only their processed forms are kept.
 */
internal class ReconnectExternalAccountRequest(
    accountUuid: String,
    serverUrl: String,
    email: String,
    apiKey: String,
    entityTag: String
) : ApiRequest<
    ReconnectExternalAccountRequestData,
    ExternalAccountResponse,
    ApiError
    > {
    override val method = HTTPMethod.POST
    override val url: String =
        "/api/workspace/v1/messenger/external_accounts/${canonicalExternalIntegrationUuid(accountUuid)}/actions/reconnect/invoke"
    // Each credential passes through its own normalize helper first; "zulip" is the first settings
    // argument, passed positionally.
    override val data = ReconnectExternalAccountRequestData(
        settings = ReconnectZulipExternalAccountSettings(
            "zulip",
            serverUrl = normalizeExternalIntegrationServerUrl(serverUrl),
            email = normalizeExternalIntegrationEmail(email),
            apiKey = normalizeExternalIntegrationApiKey(apiKey)
        )
    )
    // Per HTTP, If-Match lets the server apply the reconnect only while the account's entity tag
    // still matches.
    override val additionalHeaders = mapOf(
        "If-Match" to requireStrongExternalEntityTag(entityTag)
    )
}
