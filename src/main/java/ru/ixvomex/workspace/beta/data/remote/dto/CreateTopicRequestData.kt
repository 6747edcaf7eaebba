package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The property names are the JSON keys; stream holds the stream UUID.
 */
@Serializable
data class CreateTopicRequestData(
    val name: String,
    val stream: String,
)
