package ru.ixvomex.workspace.beta.modules.externalintegrations

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

/**
 * wasSecure must be captured before FLAG_SECURE is set. Otherwise it reads true and dispose never
 * clears the flag.
 */
internal class SecureWindowDisposable(
    private val wasSecure: Boolean,
    private val activity: Activity,
) : DisposableEffectResult {
    override fun dispose() {
        // Leave the flag in place if the window was already secure before this screen set it.
        if (!wasSecure) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
