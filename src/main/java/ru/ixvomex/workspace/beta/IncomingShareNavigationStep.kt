package ru.ixvomex.workspace.beta

import ru.ixvomex.workspace.beta.data.conversationKey
import ru.ixvomex.workspace.beta.modules.share.IncomingShareDraftTarget

/** Where a committed share leads; the composer is the conversation whose draft now holds it. */
enum class IncomingShareNavigationStep {
    COMPOSER,
}

/**
 * The route of [step] for a share committed to this target. The conversation reads its draft from
 * the ConversationStateStore key given as draftStorageSlot, the one the share was written under.
 */
fun IncomingShareDraftTarget.destination(step: IncomingShareNavigationStep): ChatFlow.ChatDialog = when (step) {
    IncomingShareNavigationStep.COMPOSER -> ChatFlow.ChatDialog(
        title = chatTitle,
        chatId = streamUuid,
        topicName = topicName,
        topicUuid = topicUuid,
        isDirectMessages = isDirectMessages,
        userId = null,
        draftStorageSlot = conversationKey(streamUuid, topicUuid),
    )
}
