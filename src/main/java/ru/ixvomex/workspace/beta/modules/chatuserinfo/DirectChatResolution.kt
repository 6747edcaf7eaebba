/*
 * Private outcome of resolving a direct chat, holding a DirectChatDestination on success or else
 * an error message.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

private sealed interface DirectChatResolution {
    data class Success(val destination: DirectChatDestination) : DirectChatResolution
    data class Error(val message: String) : DirectChatResolution
}
