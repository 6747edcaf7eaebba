/*
 * Outcome of one action: request id, kind, optional target and success.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

data class CatalogActionResult(
    val requestId: Long,
    val kind: String,
    val targetUuid: String?,
    val success: Boolean,
)
