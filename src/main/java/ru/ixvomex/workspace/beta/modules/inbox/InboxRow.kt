/*
 * Immutable inbox row value whose data-class equality and copy cover all five properties.
 */
package ru.ixvomex.workspace.beta.modules.inbox

internal data class InboxRow(
    val id: String,
    val title: String,
    val unreadCount: Int,
    val updatedAt: String,
    val destination: InboxDestination,
)
