/*
 * Shows a centered full-screen choice in which the user picks one of the matching accounts,
 * connects a new account when none match, or dismisses. Each account or connect tap launches a
 * suspend helper in this composition's coroutine scope and hands it the shared isLoading and error
 * state holders. While isLoading is true, every button is disabled and a spinner is overlaid, and
 * a non-null error is shown in red under the description.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContentPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/**
 * stateKey is read only as the key of the two remember calls, so any value that changes between
 * decisions resets the screen.
 */
@Composable
internal fun AccountDecisionScreen(
    stateKey: Any?,
    title: String,
    description: String,
    matchingAccounts: List<WorkspaceAccount>,
    accountLabel: (WorkspaceAccount) -> String,
    onAccountSelected: suspend (String) -> Boolean,
    connectLabel: String,
    onConnectAccount: suspend () -> Unit,
    dismissLabel: String,
    onDismiss: () -> Unit,
) {
    val palette = LocalWorkspaceColorsPalette.current
    // Work launched here is cancelled when the screen leaves composition, so a pending selection
    // or connection does not outlive it.
    val scope = rememberCoroutineScope()
    // Loading and error state start over whenever stateKey changes.
    val isLoading = remember(stateKey) { mutableStateOf(false) }
    val error = remember(stateKey) { mutableStateOf<String?>(null) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .safeContentPadding()
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = palette.textHeaders,
                fontSize = 24.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = description,
                color = palette.textAdditional50,
                fontSize = 15.sp,
            )
            // The error line and its 12dp spacer are composed only while error is non-null, so the
            // buttons move down when an error appears.
            error.value?.let {
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = it,
                    color = palette.indicatorRed,
                    fontSize = 14.sp,
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            // Each matching account gets its own full-width button followed by an 8dp spacer. An
            // empty list draws nothing here and falls through to the connect button below.
            matchingAccounts.forEach { account ->
                Button(
                    onClick = {
                        scope.launch { selectAccount(isLoading, error, onAccountSelected, account) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value,
                ) {
                    AccountDecisionButtonLabel(accountLabel, account)
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
            // The connect button appears only when no accounts match, so it never shows alongside
            // account buttons.
            if (matchingAccounts.isEmpty()) {
                Button(
                    onClick = {
                        scope.launch { connectAccount(isLoading, error, onConnectAccount) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isLoading.value,
                ) {
                    ButtonLabel(connectLabel)
                }
                Spacer(modifier = Modifier.height(8.dp))
            }
            // Dismiss calls onDismiss directly without a coroutine, but it is still disabled while
            // loading, so the user cannot leave mid-operation.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading.value,
            ) {
                OutlinedButtonLabel(dismissLabel)
            }
        }
        // The spinner is aligned to the bottom center of the Box and drawn over the column, so the
        // disabled buttons stay visible.
        if (isLoading.value) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}
