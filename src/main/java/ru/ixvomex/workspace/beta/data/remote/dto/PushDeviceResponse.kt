/*
 * Describes the JSON body returned for a push device, mapping snake_case keys onto camelCase
 * properties through @SerialName.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property is nullable or has a default, so decoding fails if any key is missing or null.
 */
@Serializable
internal data class PushDeviceResponse(
    val uuid: String,
    @SerialName("project_id") val projectId: String,
    @SerialName("user_uuid") val userUuid: String,
    val transport: String,
    val platform: String,
    @SerialName("registration_token") val registrationToken: String,
    val encryption: PushDeviceEncryptionData,
    @SerialName("created_at") val createdAt: String,
    @SerialName("updated_at") val updatedAt: String
)
