/*
 * Maps a stream to its uuid string.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal object StreamUuidGetter : (Stream) -> String {
    override fun invoke(stream: Stream): String {
        return stream.uuid
    }
}
