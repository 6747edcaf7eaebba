/*
 * Serializable body holding a list of certificate strings, written to JSON under the key
 * certificates_pem.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExternalProviderCustomCaRequest(
    @SerialName("certificates_pem")
    val certificatesPem: List<String>
)
