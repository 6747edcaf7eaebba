/*
 * Gives each view model one LoginProcessState over its own SavedStateHandle, exposed to
 * composition through LocalLoginProcessState.
 */
package ru.ixvomex.workspace.beta.modules.login

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class LoginProcessStateViewModel(
    savedStateHandle: SavedStateHandle
) : ViewModel() {
    internal val processState = LoginProcessState(savedStateHandle)
}
