/*
 * File-private serializable payload carrying one uuid string; other files cannot reference it.
 */
package ru.ixvomex.workspace.beta.data

import kotlinx.serialization.Serializable

@Serializable
private data class DeletedStreamBindingPayload(
    val uuid: String,
)
