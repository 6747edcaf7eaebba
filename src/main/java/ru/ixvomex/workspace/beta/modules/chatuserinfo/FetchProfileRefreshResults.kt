/*
 * Fetches users, streams and stream bindings concurrently through the view model and packs them
 * into one ProfileRefreshResults.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun fetchProfileRefreshResults(
    model: ChatUserInfoViewModel,
    scope: CoroutineScope,
): ProfileRefreshResults {
    // All three requests start at once; results are awaited in order.
    val users = scope.async { model.loadUsers() }
    val streams = scope.async { model.loadStreams() }
    val streamBindings = scope.async { model.loadStreamBindings() }
    // A failing request rethrows at its await, so no partial result is returned.
    return ProfileRefreshResults(
        users.await(),
        streams.await(),
        streamBindings.await(),
    )
}
