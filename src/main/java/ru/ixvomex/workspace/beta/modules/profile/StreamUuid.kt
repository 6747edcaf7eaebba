/*
 * Lambda that maps each Stream to its uuid property value.
 */
package ru.ixvomex.workspace.beta.modules.profile

import ru.ixvomex.workspace.beta.data.remote.dto.Stream

private val streamUuid = { s: Stream -> s.uuid }
