package ru.ixvomex.workspace.beta.data

/**
 * How one account's workspace looks and orders its chats; the defaults hold until the account's
 * stored values are read.
 */
data class WorkspaceUiPreferences(
    val themeMode: WorkspaceThemeMode = WorkspaceThemeMode.SYSTEM,
    val chatListDensity: ChatListDensity = ChatListDensity.COMFORTABLE,
    val prioritizePersonalUnread: Boolean = false,
    val prioritizeUnmutedUnreadChannels: Boolean = false,
)

enum class ChatListDensity {
    COMFORTABLE,
    COMPACT,
}
