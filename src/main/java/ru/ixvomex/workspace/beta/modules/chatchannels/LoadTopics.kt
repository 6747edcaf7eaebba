/*
 * Suspending wrapper that asks the view model to load one stream's topics.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal suspend fun loadTopics(chatViewModel: ChatViewModel, stream: Stream) {
    chatViewModel.loadTopics(stream)
}
