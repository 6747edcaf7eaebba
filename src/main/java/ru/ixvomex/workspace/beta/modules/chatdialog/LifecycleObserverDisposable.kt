/*
 * Returned from a DisposableEffect so that, on dispose, the lifecycle observer is removed from the
 * owner's lifecycle.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Снимает [observer] с lifecycle владельца при dispose. */
internal class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
