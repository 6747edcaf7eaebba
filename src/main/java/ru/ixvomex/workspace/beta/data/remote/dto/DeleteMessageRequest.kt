/*
 * Describes a DELETE of one messenger message by its canonical UUID.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

class DeleteMessageRequest(messageUuid: String) : ApiRequest<EmptyRequestData, String, ApiError> {
    /**
     * Throws IllegalArgumentException on null: padded or uppercase UUIDs come back trimmed and
     * lowercase, but a short form like 1-2-3-4-5 fails because it expands.
     */
    private val canonicalMessageUuid = requireNotNull(parseCanonicalMessageUuid(messageUuid)) {
        "messageUuid must be a canonical UUID"
    }

    override val method: HTTPMethod = HTTPMethod.DELETE
    override val url: String = "/api/workspace/v1/messenger/messages/$canonicalMessageUuid"
    override val data: EmptyRequestData = EmptyRequestData()
}
