package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The changeable settings of a Zulip account; the credentials change only through a reconnect.
 */
@Serializable
internal data class UpdateZulipExternalAccountSettings(
    val provider: String,
    @SerialName("project_selection_mode")
    val projectSelectionMode: ExternalAccountSelectionMode,
    @SerialName("history_depth")
    val historyDepth: ExternalHistoryDepth,
    @SerialName("default_project_id")
    val defaultProjectId: String,
)
