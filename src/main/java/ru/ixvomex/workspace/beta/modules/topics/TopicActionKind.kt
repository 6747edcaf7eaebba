/*
 * Five plain string constants naming kinds of topic action, for use wherever an action kind is
 * passed as a String.
 */
package ru.ixvomex.workspace.beta.modules.topics

internal object TopicActionKind {
    const val RENAME: String = "rename"
    const val TOGGLE_DONE: String = "toggle_done"
    const val NOTIFICATIONS: String = "notifications"
    const val MARK_READ: String = "mark_read"
    const val CREATE: String = "create"
}
