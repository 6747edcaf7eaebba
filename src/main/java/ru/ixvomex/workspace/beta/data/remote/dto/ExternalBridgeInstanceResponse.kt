package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * One bridge instance; revision grows with every change of the instance.
 */
@Serializable
data class ExternalBridgeInstanceResponse(
    val uuid: String,
    val status: String,
    val revision: Int,
)
