/*
 * Serializable request body that wraps a single list of strings.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessagesByIdsRequestData(
    val uuid: List<String>
)
