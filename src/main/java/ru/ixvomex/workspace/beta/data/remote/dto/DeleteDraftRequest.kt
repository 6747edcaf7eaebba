/*
 * Describes a DELETE of one messenger draft; init runs both values through the same helpers used
 * later for url and headers, before those properties are built.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

data class DeleteDraftRequest(
    val draftUuid: String,
    val entityTag: String
) : ApiRequest<EmptyRequestData, String, ApiError> {

    // Validates both values before the derived properties are built.
    init {
        draftUuid.canonicalDraftUuid()
        entityTag.requireStrongDraftEntityTag()
    }

    override val method: HTTPMethod = HTTPMethod.DELETE

    override val url: String = "/api/workspace/v1/messenger/drafts/${draftUuid.canonicalDraftUuid()}"

    override val data: EmptyRequestData = EmptyRequestData()

    /**
     * Under HTTP If-Match rules, the server may refuse the delete if the draft's current entity
     * tag differs.
     */
    override val additionalHeaders: Map<String, String> = mapOf(
        "If-Match" to entityTag.requireStrongDraftEntityTag()
    )
}
