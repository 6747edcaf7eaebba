package ru.ixvomex.workspace.beta.modules.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Held as object properties, so each heading lambda is created once and the same instance is
 * reused wherever it is passed.
 */
internal object ComposableSingletonsInboxScreen {
    val directMessagesHeading: @Composable LazyItemScope.() -> Unit = { InboxSectionHeading(title = "Личные сообщения") }

    val channelsHeading: @Composable LazyItemScope.() -> Unit = { InboxSectionHeading(title = "Каналы") }
}
