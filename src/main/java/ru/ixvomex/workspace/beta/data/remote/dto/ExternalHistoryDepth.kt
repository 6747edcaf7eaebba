package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * How much existing history is imported when a chat is bridged.
 */
@Serializable
enum class ExternalHistoryDepth {
    @SerialName("none")
    NONE,

    @SerialName("recent")
    RECENT,

    @SerialName("full")
    FULL,
}
