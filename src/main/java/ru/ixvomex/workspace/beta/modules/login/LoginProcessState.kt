package ru.ixvomex.workspace.beta.modules.login

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.lifecycle.SavedStateHandle

/**
 * No default is given, so reading this without a provider throws instead of failing silently.
 */
val LocalLoginProcessState = staticCompositionLocalOf<LoginProcessStateViewModel> {
    error("Login process state is not available")
}

/**
 * The part of a login in progress that survives process death, in the saved state: the login and
 * the phase reached. Password, one-time code and tokens are never saved, so a login that had gone
 * past the credentials comes back at the credentials, marked interrupted.
 */
class LoginProcessState(
    private val savedStateHandle: SavedStateHandle,
) {
    fun save(login: String, phase: LoginPhase) {
        savedStateHandle[KEY_LOGIN] = login
        savedStateHandle[KEY_PHASE] = phase.name
    }

    /** Null when no login was started since the last [clear]. */
    fun restore(): RestoredLoginProcessState? {
        val login = savedStateHandle.get<String>(KEY_LOGIN) ?: return null
        val phase = savedStateHandle.get<String>(KEY_PHASE)
        return RestoredLoginProcessState(
            login = login,
            interrupted = phase != null && phase != LoginPhase.CREDENTIALS.name,
        )
    }

    fun clear() {
        savedStateHandle.remove<String>(KEY_LOGIN)
        savedStateHandle.remove<String>(KEY_PHASE)
    }

    private companion object {
        const val KEY_LOGIN = "login_process_login"
        const val KEY_PHASE = "login_process_phase"
    }
}
