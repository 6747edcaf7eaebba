/*
 * Exposes isDirectProviderChat as a stateless singleton predicate, usable wherever a (Stream) ->
 * Boolean is expected.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.modules.chatchannels.isDirectProviderChat

internal object KnownDirectStreamFilter : (Stream) -> Boolean {
    override fun invoke(stream: Stream): Boolean = isDirectProviderChat(stream)
}
