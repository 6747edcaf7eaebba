/*
 * Renders one topics-list row by index: the entry is cast to TopicHeader and shown through
 * TopicHeaderRow, whose long click writes that topic's uuid into the shared managedTopicUuid
 * state.
 */
package ru.ixvomex.workspace.beta.modules.topics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import ru.ixvomex.workspace.beta.modules.chatchannels.TopicHeader

internal class TopicsListItemContent(
    private val items: List<Any>,
    private val topicsViewModel: TopicsViewModel,
    private val navController: NavHostController,
    private val managedTopicUuid: MutableState<String?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry of items must be a TopicHeader; any other type throws ClassCastException
        // here.
        val item = items[index] as TopicHeader
        // Keyed on the state holder and the item, so the same callback is reused across
        // recompositions and rebuilt only when either changes.
        val setManagedTopicUuid = remember(managedTopicUuid, item) {
            SetManagedTopicUuidCallback(
                item = item,
                managedTopicUuid = managedTopicUuid,
            )
        }
        TopicHeaderRow(
            topicsViewModel = topicsViewModel,
            item = item,
            navController = navController,
            onLongClick = setManagedTopicUuid,
        )
    }
}
