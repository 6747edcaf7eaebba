package ru.ixvomex.workspace.beta.modules.chatdialog

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A file of a message, as the message's payload lists it; its bytes are downloaded by uuid. */
@Serializable
data class WorkspaceAttachment(
    val uuid: String,
    @SerialName("file_name")
    val fileName: String,
    @SerialName("size_bytes")
    val sizeBytes: Long? = null,
    @SerialName("content_type")
    val contentType: String,
)
