package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource

/**
 * Сворачивает «тему как главное название» только пальцем:
 * не трогаем при программном скролле.
 */
internal class TopicHeaderScrollConnection(
    private val viewModel: ChatDialogViewModel,
    private val topicAsPrimaryTitle: MutableState<Boolean>
) : NestedScrollConnection {
    /**
     * Пример: Топик без явной темы — toggle не используется и жест игнорируется.
     */
    override fun onPreScroll(
        available: Offset,
        source: NestedScrollSource
    ): Offset {
        // Only finger drags change the title. Other scroll sources, direct messages and a null or
        // blank topic name leave it as is.
        if (
            source != NestedScrollSource.UserInput ||
            viewModel.isDirectMessages ||
            viewModel.topicName.isNullOrBlank()
        ) {
            return Offset.Zero
        }
        topicAsPrimaryTitle.value =
            topicAsPrimaryTitleAfterDrag(
                dy = available.y,
                current = topicAsPrimaryTitle.value
            )
        // Offset.Zero in every branch: nothing is consumed, so the list still receives the whole
        // drag.
        return Offset.Zero
    }
}
