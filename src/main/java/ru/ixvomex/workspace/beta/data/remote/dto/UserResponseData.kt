package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One workspace user. avatar is the avatar URN, or null when the user has none. status is the
 * presence ("active", "away", ...), which statusEmoji and statusText may describe.
 */
@Serializable
data class UserResponseData(
    val uuid: String,
    val username: String,
    val email: String? = null,
    val avatar: String? = null,
    @SerialName("full_name")
    val fullName: String? = null,
    val status: String? = null,
    @SerialName("status_emoji")
    val statusEmoji: String? = null,
    @SerialName("status_text")
    val statusText: String? = null,
) {
    /**
     * The full name when it is not blank, otherwise the username.
     */
    fun displayableName(): String = fullName?.trim()?.takeIf { it.isNotEmpty() } ?: username
}
