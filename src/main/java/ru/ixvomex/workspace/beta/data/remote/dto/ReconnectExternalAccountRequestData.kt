/*
 * Wraps the reconnect settings under a single settings key for serialization.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReconnectExternalAccountRequestData(
    val settings: ReconnectZulipExternalAccountSettings,
)
