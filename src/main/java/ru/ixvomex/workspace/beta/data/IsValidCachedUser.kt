package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.parseCanonicalMessageUuid

/**
 * A user is cached only with a canonical uuid and a non-blank username.
 */
internal fun isValidCachedUser(user: UserResponseData): Boolean =
    parseCanonicalMessageUuid(user.uuid) == user.uuid && user.username.isNotBlank()
