/*
 * Serializable JSON body that carries the new topic name for a rename.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RenameTopicRequestData(
    val name: String
)
