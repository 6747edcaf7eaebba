/*
 * Serializable value with one kind string, defaulting to "native" when not given.
 */
package ru.ixvomex.workspace.beta.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class AddStreamRequestSource(
    val kind: String = "native"
)
