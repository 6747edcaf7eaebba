package ru.ixvomex.workspace.beta.modules.login

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch

/**
 * The sign-in form of the current [LoginPhase]: credentials, one-time code or project. Back leaves
 * the code and project steps for the credentials, and the credentials for the previous screen or
 * the account the sign-in was begun from (cancelling the pending login). While authenticating, an
 * overlay blocks all input.
 */
@Composable
fun LoginScreen(viewModel: LoginViewModel, navController: NavHostController) {
    val phase by viewModel.phase.collectAsState()
    val login by viewModel.login.collectAsState()
    val password by viewModel.password.collectAsState()
    val otp by viewModel.otp.collectAsState()
    val projects by viewModel.projects.collectAsState()
    val selectedProjectId by viewModel.selectedProjectId.collectAsState()
    val error by viewModel.error.collectAsState()
    val baseUrl by viewModel.userViewModel.baseUrl.collectAsState()

    val onLoginChange = remember(viewModel) { LoginChangeCallback(viewModel) }
    val onPasswordChange = remember(viewModel) { PasswordChangeCallback(viewModel) }
    val onOtpChange = remember(viewModel) { OtpTextChangeCallback(viewModel) }
    val onProjectSelected = remember(viewModel) { ProjectSelectedCallback(viewModel) }
    val onBackFromOtp = remember(viewModel) { BackFromOtpCallback(viewModel) }
    val onBackFromProject = remember(viewModel) { BackFromProjectCallback(viewModel) }
    // Requests run in the view model's scope, so a configuration change does not cut them off.
    val submit: () -> Unit = { viewModel.viewModelScope.launch { submitLoginClick(viewModel) } }
    val submitFromKeyboard: () -> Unit = { viewModel.viewModelScope.launch { submitLoginFromKeyboard(viewModel) } }
    val confirmProject: () -> Unit = { viewModel.viewModelScope.launch { confirmProjectSelection(viewModel) } }
    val begunFromAccount by viewModel.userViewModel.repo.pendingLoginFlow.collectAsState(false)
    val canGoBack = navController.previousBackStackEntry != null || begunFromAccount
    val cancel: () -> Unit = {
        viewModel.viewModelScope.launch { cancelLoginAndGoBack(viewModel, viewModel.userViewModel, navController) }
    }

    BackHandler(enabled = phase == LoginPhase.OTP, onBack = onBackFromOtp)
    BackHandler(enabled = phase == LoginPhase.PROJECT, onBack = onBackFromProject)
    BackHandler(enabled = phase == LoginPhase.CREDENTIALS && canGoBack, onBack = cancel)

    // While authenticating, the form of the phase that started it stays on screen: projects are
    // listed only from the project step on, and a code is typed only in the code step.
    val formPhase = when {
        phase != LoginPhase.AUTHENTICATING -> phase
        projects.isNotEmpty() -> LoginPhase.PROJECT
        otp.isNotEmpty() -> LoginPhase.OTP
        else -> LoginPhase.CREDENTIALS
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Box {
            Column(
                modifier = Modifier
                    .safeDrawingPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(text = "Вход", style = MaterialTheme.typography.headlineSmall)
                baseUrl?.let { Text(text = it, style = MaterialTheme.typography.bodySmall) }
                when (formPhase) {
                    LoginPhase.CREDENTIALS, LoginPhase.AUTHENTICATING -> {
                        OutlinedTextField(
                            value = login,
                            onValueChange = onLoginChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Логин") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        )
                        OutlinedTextField(
                            value = password,
                            onValueChange = onPasswordChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Пароль") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { submitFromKeyboard() }),
                        )
                        LoginError(error)
                        Button(onClick = submit, modifier = Modifier.fillMaxWidth()) { Text("Войти") }
                        if (canGoBack) {
                            TextButton(onClick = cancel, modifier = Modifier.fillMaxWidth()) { Text("Отмена") }
                        }
                    }
                    LoginPhase.OTP -> {
                        Text("Введите одноразовый код")
                        OutlinedTextField(
                            value = otp,
                            onValueChange = onOtpChange,
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Код") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                            keyboardActions = KeyboardActions(onDone = { submitFromKeyboard() }),
                        )
                        LoginError(error)
                        Button(onClick = submit, modifier = Modifier.fillMaxWidth()) { Text("Подтвердить") }
                        TextButton(onClick = onBackFromOtp, modifier = Modifier.fillMaxWidth()) { Text("Назад") }
                    }
                    LoginPhase.PROJECT -> {
                        Text("Выберите проект")
                        projects.forEach { project ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .selectable(
                                        selected = project.id == selectedProjectId,
                                        onClick = { onProjectSelected(project.id) },
                                        role = Role.RadioButton,
                                    )
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                RadioButton(selected = project.id == selectedProjectId, onClick = null)
                                Text(text = project.name, modifier = Modifier.padding(start = 12.dp))
                            }
                        }
                        LoginError(error)
                        Button(onClick = confirmProject, modifier = Modifier.fillMaxWidth()) { Text("Продолжить") }
                        TextButton(onClick = onBackFromProject, modifier = Modifier.fillMaxWidth()) { Text("Назад") }
                    }
                }
            }
            if (phase == LoginPhase.AUTHENTICATING) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .pointerInput(Unit) { consumePointerEvents() },
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        }
    }
}

@Composable
private fun LoginError(error: String?) {
    if (error != null) {
        Text(text = error, color = MaterialTheme.colorScheme.error)
    }
}
