package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One chat in a folder; its uuid is the one Pin/UnpinFolderItemRequest name in the path.
 */
@Serializable
data class FolderItemResponseData(
    val uuid: String,
    @SerialName("folder_uuid")
    val folderUuid: String,
    @SerialName("stream_uuid")
    val streamUuid: String,
    @SerialName("is_pinned")
    val isPinned: Boolean = false,
)

/** The body of AddFolderItemRequest. */
@Serializable
data class AddFolderItemRequestData(
    @SerialName("folder_uuid")
    val folderUuid: String,
    @SerialName("stream_uuid")
    val streamUuid: String,
)
