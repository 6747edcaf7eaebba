/*
 * Holds the user UUID for the reactions request, serialized under the snake_case key user_uuid.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessageReactionsRequestData(
    @SerialName("user_uuid") val userUuid: String
)
