/*
 * Composition local for UserViewModel; reading it unprovided throws immediately.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.runtime.compositionLocalOf

val LocalUserState = compositionLocalOf<UserViewModel> {
    error("User state not found")
}
