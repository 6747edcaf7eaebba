/*
 * Turns a Stream mapper into an index lookup on items[index]; out-of-range indices throw.
 */
package ru.ixvomex.workspace.beta.modules.profile

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

private fun streamFolderChannelListContentType(items: List<Stream>, contentTypeAt: (Stream) -> Any?) =
    { index: Int -> contentTypeAt(items[index]) }
