/*
 * Builds the POST that runs the disconnect action on one external account, guarded by the entity
 * tag the caller last saw.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Drops the stored credentials of an account and keeps its settings; a reconnect restores it. */
internal class DisconnectExternalAccountRequest(
    accountUuid: String,
    entityTag: String,
) : ApiRequest<EmptyRequestData, ExternalAccountResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    /**
     * The UUID is canonicalized at construction, so an id that is not canonical throws
     * IllegalArgumentException before any request exists.
     */
    override val url: String =
        "/api/workspace/v1/messenger/external_accounts/${canonicalExternalIntegrationUuid(accountUuid)}/actions/disconnect/invoke"
    override val data: EmptyRequestData = EmptyRequestData()
    /**
     * A weak or malformed tag throws at construction. A strong tag goes into If-Match, so under
     * standard HTTP rules the server can refuse if the account has changed since that tag.
     */
    override val additionalHeaders: Map<String, String> =
        mapOf("If-Match" to requireStrongExternalEntityTag(entityTag))
}
