/*
 * Wraps a DraftPayload in a kotlinx-serializable object whose single field is serialized as
 * "payload".
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateDraftRequestData(
    val payload: DraftPayload
)
