/*
 * Describes a DELETE call that removes one messenger stream topic, sending an empty body and
 * typing the response as String.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/** Deletes one stream topic. */
class DeleteTopicRequest(
    topicUuid: String,
) : ApiRequest<EmptyRequestData, String, ApiError> {
    override val method: HTTPMethod = HTTPMethod.DELETE
    /**
     * The topic id becomes the last path segment unchanged.
     */
    override val url: String = "/api/workspace/v1/messenger/stream_topics/$topicUuid"

    override val data: EmptyRequestData = EmptyRequestData()
}
