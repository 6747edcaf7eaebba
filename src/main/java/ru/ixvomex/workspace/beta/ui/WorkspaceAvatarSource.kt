package ru.ixvomex.workspace.beta.ui

/**
 * Where an avatar image is loaded from: [url] is absolute; a server-relative avatar
 * ([requiresAuthentication]) is sent the active account's token.
 */
data class WorkspaceAvatarSource(
    val url: String,
    val requiresAuthentication: Boolean,
)
