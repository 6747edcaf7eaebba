package ru.ixvomex.workspace.beta

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.data.WorkspaceAccount

// Account decision screen helpers: state updates, launched actions and button labels.

private fun setDecisionFlag(inFlight: MutableState<Boolean>, value: Boolean) {
    inFlight.value = value
}

private fun readDecisionText(value: MutableState<String>): String {
    return value.value
}

// Runs the decision for the chosen account off the composition, marking the screen busy meanwhile.
private fun launchAccountDecision(
    scope: CoroutineScope,
    inFlight: MutableState<Boolean>,
    message: MutableState<String>,
    onDecision: suspend (WorkspaceAccount) -> Unit,
    account: WorkspaceAccount
) {
    scope.launch {
        inFlight.value = true
        // Cleared before the decision runs so a message from an earlier attempt is not shown while
        // this one is in flight.
        message.value = ""
        try {
            onDecision(account)
        } finally {
            // Reset in finally so the busy flag clears even when onDecision throws or the scope is
            // cancelled; otherwise the screen would stay busy.
            inFlight.value = false
        }
    }
}

@Composable
internal fun RowScope.AccountDecisionButtonLabel(
    labelFor: (WorkspaceAccount) -> String,
    account: WorkspaceAccount
) {
    Text(labelFor(account))
}

// Runs the decision that needs no account, marking the screen busy meanwhile.
private fun launchDecision(
    scope: CoroutineScope,
    inFlight: MutableState<Boolean>,
    message: MutableState<String>,
    onDecision: suspend () -> Unit
) {
    scope.launch {
        inFlight.value = true
        message.value = ""
        try {
            onDecision()
        } finally {
            // Same reset as the account path: it must run on failure or cancellation too.
            inFlight.value = false
        }
    }
}

@Composable
internal fun RowScope.ButtonLabel(text: String) {
    Text(text)
}

@Composable
internal fun RowScope.OutlinedButtonLabel(text: String) {
    Text(text)
}
