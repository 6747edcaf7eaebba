package ru.ixvomex.workspace.beta.data

/**
 * The rows of one account's snapshot, one list per table, as the DAO reads and writes them.
 */
internal data class CachedWorkspaceRows(
    val streams: List<CachedStreamEntity>,
    val topics: List<CachedTopicEntity>,
    val messages: List<CachedMessageEntity>,
    val conversationPagination: List<CachedConversationPaginationEntity>,
    val folders: List<CachedFolderEntity>,
    val users: List<CachedUserEntity>,
    val streamBindings: List<CachedStreamBindingEntity>,
)
