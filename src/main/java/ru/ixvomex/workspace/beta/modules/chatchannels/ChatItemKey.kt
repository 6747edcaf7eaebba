/*
 * Keys each chat list item by stream uuid, ignoring its index.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal val chatItemKey: (Int, Stream) -> Any = { _, stream -> stream.uuid }
