package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The property names are the JSON keys.
 */
@Serializable
data class IamOtpRequestData(
    val challenge: String,
    val code: String,
)
