/*
 * Lists one external account's chats with a GET. The URL stays fixed and the account id travels in
 * the serialized data.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Sent as the query parameter external_account_uuid. */
@Serializable
data class ExternalChatsRequestData(
    @SerialName("external_account_uuid")
    val externalAccountUuid: String,
)

/** The chats of one external account. */
class ExternalChatsRequest(
    accountUuid: String,
) : ApiRequest<ExternalChatsRequestData, List<ExternalChatResponse>, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    override val url: String = "/api/workspace/v1/messenger/external_chats/"
    /**
     * The account UUID is canonicalized at construction, so one that is not canonical throws
     * IllegalArgumentException there, and the value sent is always the canonical form.
     */
    override val data = ExternalChatsRequestData(canonicalExternalIntegrationUuid(accountUuid))
}
