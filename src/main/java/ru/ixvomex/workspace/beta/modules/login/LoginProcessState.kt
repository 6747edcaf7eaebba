package ru.ixvomex.workspace.beta.modules.login

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * No default is given, so reading this without a provider throws instead of failing silently.
 */
val LocalLoginProcessState = staticCompositionLocalOf<LoginProcessStateViewModel> {
    error("Login process state is not available")
}
