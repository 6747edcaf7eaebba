/*
 * Serializable request body holding a folder's new title and an optional background colour value,
 * which defaults to null.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateFolderRequestData(
    val title: String,
    @SerialName("background_color_value")
    val backgroundColorValue: Long? = null,
)
