package ru.ixvomex.workspace.beta.modules.inbox

internal sealed interface InboxDestination {
    data class Stream(
        val streamUuid: String
    ) : InboxDestination

    /**
     * A Topic also carries its stream's uuid alongside its own topic uuid.
     */
    data class Topic(
        val streamUuid: String,
        val topicUuid: String
    ) : InboxDestination
}
