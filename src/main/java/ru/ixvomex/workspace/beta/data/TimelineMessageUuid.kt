/*
 * Exposes a property reference that reads the uuid of a timeline message response.
 */
package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse

internal val timelineMessageUuid = MessageResponse::uuid
