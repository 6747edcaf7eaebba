/*
 * Renders the server step of sign-in from the view model's address, query-state and known-server
 * flows, and passes edits and connect requests back to it. While the state is Loading, the field,
 * the continue button and every known-server button are disabled, and the button shows a spinner
 * in place of its label. The keyboard's Go action and all buttons share one connect lambda. It
 * runs the check and navigates to the login step only when the view model returns true.
 */
package ru.ixvomex.workspace.beta.modules.chooseserver

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import ru.ixvomex.workspace.beta.LoginFlow

/**
 * Server selection, the first step of the sign-in: an address field, the servers chosen before,
 * and the check's error. A server that passes the check leads on to [LoginFlow.Login].
 */
@Composable
fun ChooseServerScreen(viewModel: ChooseServerViewModel, navController: NavHostController) {
    val address by viewModel.address.collectAsState()
    val queryState by viewModel.queryState.collectAsState()
    val knownServers by viewModel.knownServers.collectAsState()
    val scope = rememberCoroutineScope()
    // Recomputed on each recomposition from queryState. It gates every input, so the UI offers no
    // way to start a second check while one runs.
    val isChecking = queryState is QueryState.Loading
    // The check runs in the screen's scope: navigation needs the screen, and leaving it cancels
    // the check.
    val connect: () -> Unit = {
        scope.launch {
            if (viewModel.onConnectClick()) {
                // launchSingleTop stops a repeated success from stacking a second login
                // destination on one already at the top of the back stack.
                navController.navigate(LoginFlow.Login) { launchSingleTop = true }
            }
        }
    }

    // safeDrawingPadding keeps the content clear of the system bars, cutouts and the keyboard.
    // Vertical scroll keeps the field, the error and a long server list reachable.
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = "Выберите сервер", style = MaterialTheme.typography.headlineSmall)
            // Each edit goes to the view model, which also resets an Error state to Idle, so the
            // error outline and message disappear as the user types.
            OutlinedTextField(
                value = address,
                onValueChange = viewModel::onAddressChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Адрес сервера") },
                placeholder = { Text("workspace.example.com") },
                singleLine = true,
                enabled = !isChecking,
                isError = queryState is QueryState.Error,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                keyboardActions = KeyboardActions(onGo = { connect() }),
            )
            (queryState as? QueryState.Error)?.let { error ->
                Text(text = error.message, color = MaterialTheme.colorScheme.error)
            }
            Button(onClick = connect, enabled = !isChecking, modifier = Modifier.fillMaxWidth()) {
                if (isChecking) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                } else {
                    Text("Продолжить")
                }
            }
            // The section is left out while the list is empty, as it is before the stored list
            // first arrives.
            if (knownServers.isNotEmpty()) {
                Text(text = "Известные серверы", style = MaterialTheme.typography.titleSmall)
                // The address is set synchronously before connect launches, so the check reads the
                // picked server rather than the text typed before.
                knownServers.forEach { server ->
                    // Picking a known server checks it at once, as if it had been typed.
                    TextButton(
                        onClick = {
                            viewModel.onAddressChange(server)
                            connect()
                        },
                        enabled = !isChecking,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(text = server, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
