/*
 * Stream mapper that ignores its argument and always returns null.
 */
package ru.ixvomex.workspace.beta.modules.profile

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

private val streamFolderChannelListKey = { _: Stream -> null }
