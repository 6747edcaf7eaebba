/*
 * Renders one row of the chat's lazy message list by index. It picks the message from items, puts
 * an unread-messages marker above it when it is the unread anchor, and then draws it through
 * ChatMessageContent with the mention catalog provided. Every other constructor value is forwarded
 * unchanged, so one instance holds the screen-wide arguments and is invoked for each item.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.ixvomex.workspace.beta.data.PersistedOutboxEntry
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.ui.WorkspaceMentionCatalog
import ru.ixvomex.workspace.beta.ui.LocalWorkspaceMentionCatalog

/**
 * Элемент списка сообщений: маркер непрочитанных перед якорным сообщением и само сообщение.
 */
internal class ChatDialogItemContent(
    private val items: List<MessageResponse>,
    private val effectiveUnreadAnchorUuid: String?,
    private val effectiveUnreadCount: Int,
    private val mentionCatalog: WorkspaceMentionCatalog,
    private val viewModel: ChatDialogViewModel,
    private val navController: NavHostController,
    private val myReactionNamesByMessage: Map<String, Set<String>>,
    private val reactionEmojiResolver: (String) -> String,
    private val reactionAliasesByGlyph: Map<String, Set<String>>,
    private val usersByUuid: Map<String, UserResponseData>,
    private val selectionMode: Boolean,
    private val selectedMessageUuidSet: Set<String>,
    private val listState: LazyListState,
    private val lastMessageListIndex: Int,
    private val scope: CoroutineScope,
    private val reactionCountOverrides: State<Map<String, Map<String, Int>>>,
    private val reactionAvatarBaseUrl: State<String?>,
    private val reactionAvatarOwnerAccountId: State<String>,
    private val outboxEntries: State<List<PersistedOutboxEntry>>,
    private val verifyingOutbox: State<Set<String>>,
    private val activeMessageMenuUuid: State<String?>
) {
    /**
     * The index must lie in 0 until items.size, because items[index] throws otherwise. The list
     * given to the constructor therefore has to match the item count the lazy list was built with.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val message = items[index]
        // The Column has a plain Modifier with top and start alignment, and it stacks the optional
        // marker above the message.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The marker goes only above the message whose UUID equals the anchor. For example,
            // with anchor "m5" and count 3, only the row for "m5" shows a marker reading 3, and
            // every other row shows just its message.
            if (message.uuid == effectiveUnreadAnchorUuid) {
                // The count is shown exactly as passed, and this row does not check it against how
                // many messages follow the anchor.
                UnreadMessagesMarker(unreadCount = effectiveUnreadCount)
            }
            // The catalog is provided around the message only, so mention lookups inside
            // ChatMessageContent see this catalog while the marker stays outside it.
            CompositionLocalProvider(LocalWorkspaceMentionCatalog provides mentionCatalog) {
                // State holders are passed on without reading their value here, so this row itself
                // does not read them.
                ChatMessageContent(
                    message = message,
                    viewModel = viewModel,
                    navController = navController,
                    myReactionNamesByMessage = myReactionNamesByMessage,
                    reactionEmojiResolver = reactionEmojiResolver,
                    reactionAliasesByGlyph = reactionAliasesByGlyph,
                    usersByUuid = usersByUuid,
                    selectionMode = selectionMode,
                    selectedMessageUuidSet = selectedMessageUuidSet,
                    listState = listState,
                    lastMessageListIndex = lastMessageListIndex,
                    scope = scope,
                    reactionCountOverrides = reactionCountOverrides,
                    reactionAvatarBaseUrl = reactionAvatarBaseUrl,
                    reactionAvatarOwnerAccountId = reactionAvatarOwnerAccountId,
                    outboxEntries = outboxEntries,
                    verifyingOutbox = verifyingOutbox,
                    activeMessageMenuUuid = activeMessageMenuUuid
                )
            }
        }
    }
}
