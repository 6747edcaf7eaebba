package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The device key that push payloads are encrypted for.
 */
@Serializable
data class PushDeviceEncryptionData(
    @SerialName("key_uuid")
    val keyUuid: String,
    @SerialName("public_key")
    val publicKey: String,
)
