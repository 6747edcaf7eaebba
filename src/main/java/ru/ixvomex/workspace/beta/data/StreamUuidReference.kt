/*
 * Exposes a property reference that reads the uuid of a stream.
 */
package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

internal val streamUuid = Stream::uuid
