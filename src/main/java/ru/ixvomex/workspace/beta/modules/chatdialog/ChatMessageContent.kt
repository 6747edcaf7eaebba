/*
 * Builds one ChatMessage from screen-wide state. Each shared map, set and list is looked up by
 * this message's uuid, and the Compose State holders are read here, so this item recomposes when
 * they change. The selection and scroll callbacks are wrapped in remembered objects.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import ru.ixvomex.workspace.beta.data.PersistedOutboxEntry
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

@Composable
internal fun ChatMessageContent(
    message: MessageResponse,
    viewModel: ChatDialogViewModel,
    navController: NavHostController,
    myReactionNamesByMessage: Map<String, Set<String>>,
    reactionEmojiResolver: (String) -> String,
    reactionAliasesByGlyph: Map<String, Set<String>>,
    usersByUuid: Map<String, UserResponseData>,
    selectionMode: Boolean,
    selectedMessageUuidSet: Set<String>,
    listState: LazyListState,
    lastMessageListIndex: Int,
    scope: CoroutineScope,
    reactionCountOverrides: State<Map<String, Map<String, Int>>>,
    reactionAvatarBaseUrl: State<String?>,
    reactionAvatarOwnerAccountId: State<String>,
    outboxEntries: State<List<PersistedOutboxEntry>>,
    verifyingOutbox: State<Set<String>>,
    activeMessageMenuUuid: State<String?>,
) {
    // Messages the current user has not reacted to get an empty set instead of null.
    val myReactionNames = myReactionNamesByMessage[message.uuid].orEmpty()
    // An override entry replaces the server counts whole instead of merging per reaction: override
    // {like=2} over server {like=1, fire=3} yields just {like=2}.
    val messageReactionCounts = reactionCountOverrides.value[message.uuid] ?: message.reactions
    val messageReactionUsers = message.reactionUsers
    val reactionAvatarBaseUrl = reactionAvatarBaseUrl.value.orEmpty()
    val currentUserAccountId = reactionAvatarOwnerAccountId.value
    // Only the first outbox entry whose local uuid matches is used, and the value is null when
    // none matches.
    val outboxEntry = outboxEntries.value.firstOrNull { it.localMessageUuid == message.uuid }
    val isVerifyingOutboxEntry = message.uuid in verifyingOutbox.value
    val selected = message.uuid in selectedMessageUuidSet
    // Selection and dimming both come from the same selectedMessageUuidSet, so changing the
    // selection can change isSelected and isDimmed together.
    ChatMessage(
        message = message,
        viewModel = viewModel,
        navController = navController,
        myReactionNames = myReactionNames,
        resolveReactionEmojiText = reactionEmojiResolver,
        reactionAliasesByGlyph = reactionAliasesByGlyph,
        messageReactionCounts = messageReactionCounts,
        messageReactionUsers = messageReactionUsers,
        usersByUuid = usersByUuid,
        reactionAvatarBaseUrl = reactionAvatarBaseUrl,
        currentUserAccountId = currentUserAccountId,
        outboxEntry = outboxEntry,
        isVerifyingOutboxEntry = isVerifyingOutboxEntry,
        selectionMode = selectionMode,
        isSelected = selected,
        isDimmed = shouldBlurMessage(
            messageId = message.uuid,
            activeMenuMessageId = activeMessageMenuUuid.value,
            selectedMessageUuids = selectedMessageUuidSet,
        ),
        onToggleSelection = remember(viewModel, message) { ToggleMessageSelection(viewModel, message) },
        onScrollToLastMessage = remember(listState, lastMessageListIndex, scope) {
            // Keyed on the list state, target index and scope, so a new callback object is made
            // only when one of them changes and ChatMessage otherwise keeps the same instance
            // across recompositions.
            ScrollToLastMessageIfNeeded(listState, lastMessageListIndex, scope)
        },
    )
}
