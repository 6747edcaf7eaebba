/*
 * Uploaded file record holding its uuid, name, content type and a size that may be null.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

data class UploadedAttachmentCheckpoint(
    val uuid: String,
    val name: String,
    val contentType: String,
    val sizeBytes: Long?
)
