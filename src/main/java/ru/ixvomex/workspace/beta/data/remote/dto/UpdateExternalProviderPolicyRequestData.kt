/*
 * Nests the provider policy settings under a single settings key in the body.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdateExternalProviderPolicyRequestData(
    val settings: ExternalProviderPolicySettingsRequest,
)
