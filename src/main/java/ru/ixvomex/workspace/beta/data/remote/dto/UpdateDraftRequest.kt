package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * Replaces a server draft's text while its entity tag still matches (If-Match); a stale tag is
 * refused with 412. Both values are validated when the request is built, as for DeleteDraftRequest.
 */
class UpdateDraftRequest(
    draftUuid: String,
    entityTag: String,
    content: String,
) : ApiRequest<UpdateDraftRequestData, DraftResponse, ApiError> {
    override val method: HTTPMethod = HTTPMethod.PUT
    override val url: String = "/api/workspace/v1/messenger/drafts/${draftUuid.canonicalDraftUuid()}"
    override val data: UpdateDraftRequestData = UpdateDraftRequestData(DraftPayload(content))
    override val additionalHeaders: Map<String, String> = mapOf("If-Match" to entityTag.requireStrongDraftEntityTag())
}
