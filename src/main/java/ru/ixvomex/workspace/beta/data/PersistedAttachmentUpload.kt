/*
 * Serializable upload record holding a uuid, name, content type and optional size.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

@Serializable
data class PersistedAttachmentUpload(
    val uuid: String,
    val name: String,
    val contentType: String,
    val sizeBytes: Long? = null,
)
