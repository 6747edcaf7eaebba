/*
 * Serializable request body whose only field defaults when not given.
 */
package ru.ixvomex.workspace.beta.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class EmptyRequestData(val emptyString: String = "")
