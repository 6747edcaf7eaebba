/*
 * Private lookup outcome that holds either a resolved DirectChatCandidate or an error message.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

private sealed interface DirectChatCatalogLookup {
    data class Resolved(val candidate: DirectChatCandidate) : DirectChatCatalogLookup
    data class Error(val message: String) : DirectChatCatalogLookup
}
