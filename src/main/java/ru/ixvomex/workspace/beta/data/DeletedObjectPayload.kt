/*
 * Serializable payload whose only field is a uuid string.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

@Serializable
data class DeletedObjectPayload(
    val uuid: String,
)
