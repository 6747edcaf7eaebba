/*
 * Holds a revision number together with whether the item is deleted.
 */
package ru.ixvomex.workspace.beta.data

private data class ExternalProjectionRevision(
    val revision: Int,
    val deleted: Boolean,
)
