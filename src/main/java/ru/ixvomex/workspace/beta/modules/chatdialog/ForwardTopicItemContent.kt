/*
 * Draws one lazy-list row per topic: the topic at the given index becomes a ForwardChoiceRow,
 * selected when its uuid equals state.selectedTopicUuid and clickable only when
 * targetEditingEnabled.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

class ForwardTopicItemContent(
    private val items: List<TopicsResponseData>,
    private val topics: List<TopicsResponseData>,
    private val state: ForwardDialogState,
    private val targetEditingEnabled: Boolean,
    private val viewModel: ChatDialogViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val topic = items[index]
        // The label is built against the whole topics list; done topics get a fixed hint, others
        // an empty one; remember keyed on viewModel and topic reuses the click lambda across
        // recompositions.
        ForwardChoiceRow(
            title = forwardTopicLabel(topic, topics),
            hint = if (topic.isDone) "Завершён" else "",
            selected = state.selectedTopicUuid == topic.uuid,
            enabled = targetEditingEnabled,
            onClick = remember(viewModel, topic) {
                { viewModel.selectForwardTopic(topic) }
            },
        )
    }
}
