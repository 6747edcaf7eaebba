package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * The saved text of a draft, sent nested under UpdateDraftRequestData.payload.
 */
@Serializable
data class DraftPayload(
    val content: String,
)
