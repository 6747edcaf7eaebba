/*
 * Serializable body holding only the new folder's title, encoded as a JSON object.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddFolderRequestData(
    val title: String
)
