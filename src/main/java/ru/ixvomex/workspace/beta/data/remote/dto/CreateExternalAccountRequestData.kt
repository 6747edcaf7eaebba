/*
 * Serializable body for account creation, pairing an account uuid with its settings.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateExternalAccountRequestData(
    val uuid: String,
    val settings: CreateZulipExternalAccountSettings
)
