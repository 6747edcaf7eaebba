/*
 * Holds two string fields, type and ts, for kotlinx serialization.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

@Serializable
data class PongMessage(
    val type: String,
    val ts: String
)
