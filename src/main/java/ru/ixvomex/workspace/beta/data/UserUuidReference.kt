/*
 * Exposes a property reference that reads the uuid of a user response.
 */
package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

internal val userUuid = UserResponseData::uuid
