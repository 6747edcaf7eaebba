/*
 * Returns the uuid of the given Stream unchanged.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal object StreamUuidProperty : (Stream) -> String {
    override fun invoke(item: Stream): String = item.uuid
}
