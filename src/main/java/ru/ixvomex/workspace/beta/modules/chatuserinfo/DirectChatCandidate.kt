/*
 * Models the outcome of a direct-chat stream lookup as three cases, where only Found carries a
 * Stream.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal sealed interface DirectChatCandidate {
    data object None : DirectChatCandidate
    data object Ambiguous : DirectChatCandidate
    data class Found(val stream: Stream) : DirectChatCandidate
}
