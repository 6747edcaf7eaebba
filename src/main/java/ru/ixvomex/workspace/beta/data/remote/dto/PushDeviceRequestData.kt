package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The body of PutPushDeviceRequest; the same fields come back in PushDeviceResponse.
 */
@Serializable
data class PushDeviceRequestData(
    val transport: String,
    val platform: String,
    @SerialName("registration_token")
    val registrationToken: String,
    val encryption: PushDeviceEncryptionData,
)
