/*
 * Names the seven row groups of an account snapshot, each with a snake_case wire string.
 */
package ru.ixvomex.workspace.beta.data

internal enum class SnapshotRowKind(val wireValue: String) {
    STREAM("stream"),
    TOPIC("topic"),
    MESSAGE("message"),
    CONVERSATION_PAGINATION("conversation_pagination"),
    FOLDER("folder"),
    USER("user"),
    STREAM_BINDING("stream_binding"),
}
