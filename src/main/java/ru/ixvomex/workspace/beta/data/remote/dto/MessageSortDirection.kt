package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Order of a message page: ASCENDING is oldest first, DESCENDING newest first.
 */
@Serializable
enum class MessageSortDirection {
    @SerialName("asc")
    ASCENDING,

    @SerialName("desc")
    DESCENDING,
}
