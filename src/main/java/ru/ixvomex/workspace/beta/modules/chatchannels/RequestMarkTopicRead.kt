/*
 * Sends a mark-as-read request for a chat topic through the view model's client and returns the
 * typed API result to the caller.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.performRequest
import ru.ixvomex.workspace.beta.data.remote.dto.MarkTopicReadRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

internal suspend fun ChatViewModel.requestMarkTopicRead(
    topic: TopicsResponseData
): ApiResult<TopicsResponseData, ApiError> {
    // Only the topic's uuid goes into the request, and the caller gets the result as returned.
    return client.performRequest(MarkTopicReadRequest(topic.uuid))
}
