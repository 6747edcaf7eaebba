/*
 * Renders one stream of a lazy list, chosen by index, as a channel card with top padding. The card
 * shows the name of the stream's default topic, found in a shared map of topic lists keyed by
 * stream uuid. It also gets the current base URL. The topic map and the base URL are held in State
 * objects supplied at construction. Tapping the card navigates to that stream's topic screen,
 * using the stream's name and uuid.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

internal class StreamChannelItem(
    private val items: List<Stream>,
    private val navController: NavHostController,
    private val topics: State<Map<String, List<TopicsResponseData>>>,
    private val baseUrl: State<String?>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list access throws.
        val stream = items[index]
        // Default topic name is shown only when exactly one topic matches
        val topic = readTopics(topics)[stream.uuid]
            ?.singleOrNull { it.uuid == stream.defaultTopicUuid }
        // A stream with no entry in the topics map gets a null topic name. So does a stream whose
        // list has no topic with the default uuid, or more than one. For example, two entries that
        // both carry the default uuid make singleOrNull return null. A null base URL is passed to
        // the card as an empty string.
        ProfileChannelCard(
            stream = stream,
            topicName = topic?.name,
            baseUrl = readBaseUrl(baseUrl) ?: "",
            onClick = {
                navController.navigate(
                    ChatFlow.ChatTopic(
                        channelName = stream.name,
                        channelId = stream.uuid
                    )
                )
            },
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
