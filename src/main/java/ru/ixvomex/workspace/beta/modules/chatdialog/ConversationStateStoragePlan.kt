/*
 * Pairs a required selected persisted conversation state with a base state that may be null.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.PersistedConversationState

data class ConversationStateStoragePlan(
    val selectedState: PersistedConversationState,
    val baseState: PersistedConversationState?
)
