package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The settings of an external account as the server reports them; the API key is never returned.
 */
@Serializable
data class ExternalAccountSettingsResponse(
    @SerialName("server_url")
    val serverUrl: String? = null,
    @SerialName("project_selection_mode")
    val selectionMode: ExternalAccountSelectionMode,
    val email: String? = null,
    @SerialName("history_depth")
    val historyDepth: ExternalHistoryDepth? = null,
    @SerialName("default_project_id")
    val defaultProjectId: String? = null,
)
