package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The property names are the JSON keys. login is the user name or the e-mail address.
 */
@Serializable
data class IamLoginRequestData(
    val login: String,
    val password: String,
)
