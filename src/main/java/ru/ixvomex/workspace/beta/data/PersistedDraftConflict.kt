/*
 * Serializable record of a draft's server-side content, entity tag, integer revision and update
 * time.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

@Serializable
data class PersistedDraftConflict(
    val serverContent: String,
    val serverEntityTag: String,
    val serverRevision: Int,
    val serverUpdatedAt: String,
)
