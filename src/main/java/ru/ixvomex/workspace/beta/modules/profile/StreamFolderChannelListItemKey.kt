/*
 * Same index adapter for keys; keyAt must return a non-null value.
 */
package ru.ixvomex.workspace.beta.modules.profile

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

private fun streamFolderChannelListItemKey(items: List<Stream>, keyAt: (Stream) -> Any) =
    { index: Int -> keyAt(items[index]) }
