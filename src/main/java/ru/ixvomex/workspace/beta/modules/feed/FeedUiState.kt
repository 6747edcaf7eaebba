package ru.ixvomex.workspace.beta.modules.feed

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

/**
 * A timeline as shown: messages oldest first, the marker of the older page (null when there is
 * none), whether the first or an older page is loading, and the error of the last failed load.
 */
data class FeedUiState(
    val messages: List<MessageResponse> = emptyList(),
    val nextPageMarker: String? = null,
    val loading: Boolean = false,
    val loadingOlder: Boolean = false,
    val error: String? = null,
) {
    val hasMore: Boolean get() = nextPageMarker != null
}
