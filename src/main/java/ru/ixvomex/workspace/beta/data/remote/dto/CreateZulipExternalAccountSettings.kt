package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The settings of a new Zulip account; kind is "zulip". Callers pass normalized values.
 */
@Serializable
data class CreateZulipExternalAccountSettings(
    val kind: String,
    @SerialName("server_url")
    val serverUrl: String,
    val email: String,
    @SerialName("api_key")
    val apiKey: String,
    @SerialName("project_selection_mode")
    val selectionMode: ExternalAccountSelectionMode,
    @SerialName("history_depth")
    val historyDepth: ExternalHistoryDepth,
    @SerialName("default_project_id")
    val defaultProjectId: String,
)
