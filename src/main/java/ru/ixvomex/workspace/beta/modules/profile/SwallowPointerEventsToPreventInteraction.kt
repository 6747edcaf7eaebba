package ru.ixvomex.workspace.beta.modules.profile

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Consumes every pointer change in the initial pass, so nothing underneath receives input.
internal val swallowPointerEventsToPreventInteraction = PointerInputEventHandler {
    awaitPointerEventScope {
        // Runs until the pointer input coroutine is cancelled.
        while (true) {
            // The initial pass reaches this node before its children, so they only see consumed
            // changes.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            event.changes.forEach { it.consume() }
        }
    }
}
