package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Which chats of an external account are bridged: all of them, or only the selected ones.
 */
@Serializable
enum class ExternalAccountSelectionMode {
    @SerialName("all")
    ALL,

    @SerialName("selected")
    SELECTED,
}
