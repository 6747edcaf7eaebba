/*
 * Builds the PUT request that replaces the Zulip settings of one external account and expects the
 * account's response data back. Both ids pass through canonicalExternalIntegrationUuid. The
 * caller's entity tag goes into an If-Match header, so the update depends on the version the
 * caller last read.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

internal class UpdateExternalAccountRequest(
    accountUuid: String,
    selectionMode: ExternalAccountSelectionMode,
    historyDepth: ExternalHistoryDepth,
    defaultProjectId: String,
    entityTag: String,
) : ApiRequest<UpdateExternalAccountRequestData, ExternalAccountResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.PUT
    override val url: String = "/api/workspace/v1/messenger/external_accounts/${canonicalExternalIntegrationUuid(accountUuid)}"
    /**
     * The provider is always "zulip" here; only the selection mode, history depth and default
     * project come from the caller.
     */
    override val data = UpdateExternalAccountRequestData(
        settings = UpdateZulipExternalAccountSettings(
            provider = "zulip",
            projectSelectionMode = selectionMode,
            historyDepth = historyDepth,
            defaultProjectId = canonicalExternalIntegrationUuid(defaultProjectId),
        ),
    )
    /**
     * The tag is checked by requireStrongExternalEntityTag when the request object is built,
     * before any send.
     */
    override val additionalHeaders: Map<String, String> = mapOf(
        "If-Match" to requireStrongExternalEntityTag(entityTag),
    )
}
