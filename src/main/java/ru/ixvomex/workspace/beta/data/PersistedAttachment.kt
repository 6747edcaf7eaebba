/*
 * Serializable attachment record whose size and upload details are optional and default to null.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

@Serializable
data class PersistedAttachment(
    val uri: String,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long? = null,
    val uploaded: PersistedAttachmentUpload? = null,
)
