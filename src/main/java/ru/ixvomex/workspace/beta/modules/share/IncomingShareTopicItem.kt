/*
 * Draws one lazy-list topic row as a selectable ForwardChoiceRow: items supplies the row by index,
 * and topics goes to forwardTopicLabel to build its label. Tapping stores the topic's uuid in the
 * shared selectedTopicUuid state; the row is disabled while submitting or topicsLoading is true.
 */
package ru.ixvomex.workspace.beta.modules.share

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.modules.chatdialog.ForwardChoiceRow
import ru.ixvomex.workspace.beta.modules.chatdialog.forwardTopicLabel

/** Row content for one topic in the share dialog's topic list. */
internal class IncomingShareTopicItem(
    private val items: List<TopicsResponseData>,
    private val topics: List<TopicsResponseData>,
    private val selectedTopicUuid: MutableState<String?>,
    private val submitting: MutableState<Boolean>,
    private val topicsLoading: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items; an out-of-range index throws IndexOutOfBoundsException.
        val topic = items[index]
        val label = forwardTopicLabel(topic, topics)
        // Default is checked before done, so a topic flagged both shows the default status; all
        // other topics get an empty one.
        val status =
            when {
                topic.isDefault -> "Основной топик"
                topic.isDone -> "Завершён"
                else -> ""
            }
        val selected = selectedTopicUuid.value == topic.uuid
        val enabled = !submitting.value && !topicsLoading.value
        // Remembered on the state and topic, so recompositions reuse one click lambda until the
        // topic changes.
        val click =
            remember(selectedTopicUuid, topic) {
                { selectedTopicUuid.value = topic.uuid }
            }
        ForwardChoiceRow(label, status, selected = selected, enabled = enabled, onClick = click)
    }
}
