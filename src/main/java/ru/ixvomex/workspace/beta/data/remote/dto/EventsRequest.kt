package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod

/**
 * Same as MAX_EVENTS_PAGE_SIZE, so default requests ask for the largest page.
 */
const val DEFAULT_EVENTS_PAGE_SIZE = 500

private const val MAX_EPOCH_GENERATION_CHARS = 256
private const val MAX_EVENTS_PAGE_SIZE = 500

/**
 * One page of the realtime events that came after [afterEpochVersion] in the server's epoch
 * [epochGeneration], for catching up after a gap. The server answers 410 (cursor_expired) when it
 * no longer has those events or the generation changed.
 */
class EventsRequest(
    epochGeneration: String,
    afterEpochVersion: Int,
    limit: Int = DEFAULT_EVENTS_PAGE_SIZE,
) : ApiRequest<EventsRequestData, EventsResponseData, ApiError> {
    init {
        require(epochGeneration.length <= MAX_EPOCH_GENERATION_CHARS)
        require(limit in 1..MAX_EVENTS_PAGE_SIZE)
    }

    override val method = HTTPMethod.GET
    override val url = "/api/workspace/v1/messenger/events/"
    override val data = EventsRequestData(epochGeneration, afterEpochVersion, limit)
}

@Serializable
data class EventsRequestData(
    @SerialName("epoch_generation")
    val epochGeneration: String,
    @SerialName("after")
    val afterEpochVersion: Int,
    val limit: Int,
)

/** The events as the realtime connection would have sent them, each with its epoch_version. */
@Serializable
data class EventsResponseData(
    val events: List<JsonObject>,
)
