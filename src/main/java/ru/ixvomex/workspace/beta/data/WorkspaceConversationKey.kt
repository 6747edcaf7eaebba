package ru.ixvomex.workspace.beta.data

/**
 * The key of a conversation in WorkspaceSnapshot's maps: "streamUuid/topicUuid" for a topic, the
 * stream uuid alone for a whole stream (an empty [topicUuid]).
 */
internal fun conversationKey(streamUuid: String, topicUuid: String): String =
    if (topicUuid.isEmpty()) streamUuid else "$streamUuid/$topicUuid"

/**
 * The stream and topic uuids of a [conversationKey] (the topic empty for a whole stream), or null
 * when [key] is not of that form.
 */
internal fun conversationScope(key: String): Pair<String, String>? {
    val parts = key.split('/')
    if (parts.size > 2 || parts.any { it.isBlank() }) return null
    return parts[0] to parts.getOrElse(1) { "" }
}
