package ru.ixvomex.workspace.beta.modules.inbox

/**
 * unreadCount is stored as given and is not derived from rows here.
 */
internal data class InboxGroup(
    val streamUuid: String,
    val streamTitle: String,
    val kind: InboxGroupKind,
    val unreadCount: Int,
    val rows: List<InboxRow>
)
