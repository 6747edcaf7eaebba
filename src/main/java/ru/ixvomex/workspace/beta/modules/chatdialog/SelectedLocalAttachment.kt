/*
 * A picked local file with its name, content type and a size that may be null; uploaded defaults
 * to null.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import android.net.Uri

data class SelectedLocalAttachment(
    val uri: Uri,
    val fileName: String,
    val contentType: String,
    val sizeBytes: Long?,
    val uploaded: UploadedAttachmentCheckpoint? = null
)
