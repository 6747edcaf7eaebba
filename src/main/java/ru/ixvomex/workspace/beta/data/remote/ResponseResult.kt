/*
 * Serializable wrapper holding a single string field named result.
 */
package ru.ixvomex.workspace.beta.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ResponseResult(val result: String)
