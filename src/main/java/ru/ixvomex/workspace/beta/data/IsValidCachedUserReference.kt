/*
 * Exposes isValidCachedUser as a function value that maps a user response to Boolean.
 */
package ru.ixvomex.workspace.beta.data

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

internal val isValidCachedUserReference: (UserResponseData) -> Boolean = ::isValidCachedUser
