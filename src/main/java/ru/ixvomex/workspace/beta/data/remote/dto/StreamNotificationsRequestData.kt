/*
 * Request body for the notification call, serialized with the field name notification_mode.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StreamNotificationsRequestData(
    @SerialName("notification_mode")
    val notificationMode: String,
)
