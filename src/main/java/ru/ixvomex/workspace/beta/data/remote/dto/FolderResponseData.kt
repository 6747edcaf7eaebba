package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One chat folder; the fields mirror UpdateFolderRequestData.
 */
@Serializable
data class FolderResponseData(
    val uuid: String,
    val title: String = "",
    @SerialName("background_color_value")
    val backgroundColorValue: Long? = null,
)
