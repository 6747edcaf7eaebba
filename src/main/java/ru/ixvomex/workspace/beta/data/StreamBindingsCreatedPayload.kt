/*
 * Holds a uuid and its list of stream binding responses, serializable with kotlinx.serialization.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingResponseData

@Serializable
private data class StreamBindingsCreatedPayload(
    val uuid: String,
    val items: List<StreamBindingResponseData>,
)
