package ru.ixvomex.workspace.beta.data.remote.dto

import java.util.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod
import ru.ixvomex.workspace.beta.modules.chatdialog.WorkspaceAttachment

/** Uploads one file (its bytes in Base64); the reply is the stored attachment that a message then names. */
class UploadAttachmentRequest(
    fileName: String,
    contentType: String,
    bytes: ByteArray,
) : ApiRequest<UploadAttachmentRequestData, WorkspaceAttachment, ApiError> {
    override val method: HTTPMethod = HTTPMethod.POST
    override val url: String = "/api/workspace/v1/messenger/attachments/"
    override val data: UploadAttachmentRequestData =
        UploadAttachmentRequestData(fileName, contentType, Base64.getEncoder().encodeToString(bytes))
}

@Serializable
data class UploadAttachmentRequestData(
    @SerialName("file_name")
    val fileName: String,
    @SerialName("content_type")
    val contentType: String,
    @SerialName("content_base64")
    val contentBase64: String,
)

/** The bytes of one attachment, which the server sends as a JSON array of bytes. */
class DownloadAttachmentRequest(attachmentUuid: String) : ApiRequest<EmptyRequestData, ByteArray, ApiError> {
    override val method: HTTPMethod = HTTPMethod.GET
    override val url: String = "/api/workspace/v1/messenger/attachments/$attachmentUuid"
    override val data: EmptyRequestData = EmptyRequestData()
}
