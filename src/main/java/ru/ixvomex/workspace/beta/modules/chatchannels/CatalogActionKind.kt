/*
 * String keys naming actions on topics and folders. Each is a const val, so it is inlined where
 * used and compared by content.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

object CatalogActionKind {
    const val TOGGLE_TOPIC_DONE = "toggle_topic_done"
    const val RENAME_TOPIC = "rename_topic"
    const val CREATE_TOPIC = "create_topic"
    const val RENAME_FOLDER = "rename_folder"
    const val DELETE_FOLDER = "delete_folder"
    const val MARK_TOPIC_READ = "mark_topic_read"
    const val TOPIC_NOTIFICATIONS = "topic_notifications"
}
