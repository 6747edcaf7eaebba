/*
 * Immutable outcome of one member action, tagged by a request id; userUuid may be null.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

data class MemberActionResult(
    val requestId: Long,
    val kind: String,
    val userUuid: String?,
    val success: Boolean
)
