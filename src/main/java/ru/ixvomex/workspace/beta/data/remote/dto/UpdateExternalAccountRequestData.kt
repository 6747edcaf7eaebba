/*
 * Nests the account settings under a single settings key in the body.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateExternalAccountRequestData(
    val settings: UpdateZulipExternalAccountSettings,
)
