package ru.ixvomex.workspace.beta.data.navigation

/** Target resolved from a Workspace deep link. */
sealed interface WorkspaceDeepLinkTarget {
    /** Link to a chat stream. */
    data class Stream(val streamUuid: String) : WorkspaceDeepLinkTarget

    /** Link to a chat topic inside a stream. */
    data class Topic(
        val streamUuid: String,
        val topicUuid: String,
    ) : WorkspaceDeepLinkTarget

    /** Link to a message. */
    data class Message(val messageUuid: String) : WorkspaceDeepLinkTarget
}
