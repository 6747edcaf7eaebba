/*
 * Drives the topic panel by horizontal drags on a shared pixel offset. A drag start marks the
 * panel as dragging and seeds the offset, each step adds the movement within bounds, and a drag
 * end snaps open or closed and reports that result through onShowDetailChange. A cancel snaps to
 * targetOffsetPx without reporting.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TopicPanelDragHandler(
    private val draggingPanel: MutableState<Boolean>,
    private val currentAnimatedOffsetPx: State<Float>,
    private val dragOffsetPx: MutableFloatState,
    private val openOffsetPx: Float,
    private val closedOffsetPx: Float,
    private val onShowDetailChange: (Boolean) -> Unit,
    private val targetOffsetPx: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            {
                setDraggingPanel(draggingPanel, true)
                // Seeding from the animated value stops the panel jumping when a drag begins
                // mid-animation.
                setDragOffsetPx(dragOffsetPx, currentAnimatedOffsetPx.readAnimatedOffsetPx())
            },
            {
                // The same stayOpen result sets the snap position and the reported detail
                // visibility, so the two cannot disagree.
                val stayOpen = getDragOffsetPx(dragOffsetPx).topicPanelShouldStayOpen(openOffsetPx, closedOffsetPx)
                setDragOffsetPx(dragOffsetPx, if (!stayOpen) closedOffsetPx else openOffsetPx)
                setDraggingPanel(draggingPanel, false)
                onShowDetailChange(stayOpen)
            },
            {
                setDraggingPanel(draggingPanel, false)
                setDragOffsetPx(dragOffsetPx, targetOffsetPx)
            },
            { change, dragAmount ->
                change.consume()
                // Keep the panel between its open and closed positions while dragging
                setDragOffsetPx(
                    dragOffsetPx,
                    (getDragOffsetPx(dragOffsetPx) + dragAmount).coerceIn(openOffsetPx, closedOffsetPx)
                )
            }
        )
    }
}
