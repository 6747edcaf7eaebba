/*
 * Serializable holder for a list of message UUIDs, written and read under the serial name
 * message_uuids.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MessagesReadPayload(
    @SerialName("message_uuids")
    val messageUuids: List<String>
)
