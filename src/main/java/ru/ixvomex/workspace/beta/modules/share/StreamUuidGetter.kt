/*
 * Property reference that reads a Stream's uuid as a function value.
 */
package ru.ixvomex.workspace.beta.modules.share

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

private val StreamUuidGetter = Stream::uuid
