/*
 * Renders the activity tab as a title row with an "all chats" button, then a fixed list of six
 * labelled routes into the chat graph, each opened with nav.navigate when its row is tapped. Only
 * the inbox row carries a badge, and its number is recomputed from chatVm.unreadCounts on every
 * emission, so it follows unread changes as they happen.
 */
package ru.ixvomex.workspace.beta.modules.activity

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/**
 * The "My activity" tab: the inbox with its unread count, the feed, mentions, starred and pinned
 * messages and drafts, each opening its screen in the chat graph; "Все чаты" leaves for the chat
 * list through [onOpenChats].
 */
@Composable
fun MyActivityScreen(chatVm: ChatViewModel, nav: NavHostController, onOpenChats: () -> Unit) {
    val palette = LocalWorkspaceColorsPalette.current
    // Collected as Compose state, so the inbox badge recomposes whenever any chat's unread count
    // changes.
    val unread by chatVm.unreadCounts.collectAsState()
    // The order of this list is the order on screen; it is rebuilt on each recomposition, which
    // costs little for six pairs.
    val entries = listOf(
        "Входящие" to ChatFlow.Inbox,
        "Лента" to ChatFlow.Feed,
        "Упоминания" to ChatFlow.Mentions,
        "Избранное" to ChatFlow.Starred,
        "Закреплённые" to ChatFlow.Pinned,
        "Черновики" to ChatFlow.Drafts,
    )
    Column(Modifier.fillMaxSize().background(palette.surface)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Моя активность", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, color = palette.textHeaders)
            TextButton(onClick = onOpenChats) { Text("Все чаты") }
        }
        entries.forEach { (title, route) ->
            Row(
                Modifier.fillMaxWidth().clickable { nav.navigate(route) }.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(title, Modifier.weight(1f), color = palette.textHeaders)
                // The inbox sums every chat's unread count, e.g. counts {a: 2, b: 3} give 5; every
                // other row gets 0.
                val count = if (route == ChatFlow.Inbox) unread.values.sum() else 0
                // Nothing is drawn at zero, so only an inbox with unread messages shows a badge.
                if (count > 0) Badge { Text("$count") }
            }
        }
    }
}
