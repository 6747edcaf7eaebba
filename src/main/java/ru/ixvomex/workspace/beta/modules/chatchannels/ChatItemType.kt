/*
 * Gives every chat list item a null content type, whatever input.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal val chatItemType: (Int, Stream) -> Any? = { _, _ -> null }
