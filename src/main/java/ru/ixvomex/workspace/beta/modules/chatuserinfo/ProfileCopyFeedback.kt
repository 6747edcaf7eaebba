/*
 * Copy feedback message and success flag, where differing eventId values make otherwise identical
 * feedbacks unequal.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

internal data class ProfileCopyFeedback(
    val eventId: Long,
    val message: String,
    val success: Boolean,
)
