/*
 * Builds a POST request that creates an external messenger account. The constructor arguments are
 * not kept as properties. They are read once, at construction, passed through the canonicalizing
 * and normalizing helpers, and stored in the serializable body held in data.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class CreateExternalAccountRequest(
    accountUuid: String,
    serverUrl: String,
    email: String,
    apiKey: String,
    selectionMode: ExternalAccountSelectionMode,
    historyDepth: ExternalHistoryDepth,
    defaultProjectId: String
) : ApiRequest<CreateExternalAccountRequestData, ExternalAccountResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/external_accounts/"
    /**
     * Both accountUuid and defaultProjectId go through the same canonicalExternalIntegrationUuid
     * helper, selectionMode and historyDepth pass unchanged, and the literal "zulip" fills the
     * settings' first positional parameter.
     */
    override val data = CreateExternalAccountRequestData(
        uuid = canonicalExternalIntegrationUuid(accountUuid),
        settings = CreateZulipExternalAccountSettings(
            "zulip",
            serverUrl = normalizeExternalIntegrationServerUrl(serverUrl),
            email = normalizeExternalIntegrationEmail(email),
            apiKey = normalizeExternalIntegrationApiKey(apiKey),
            selectionMode = selectionMode,
            historyDepth = historyDepth,
            defaultProjectId = canonicalExternalIntegrationUuid(defaultProjectId)
        )
    )
}
