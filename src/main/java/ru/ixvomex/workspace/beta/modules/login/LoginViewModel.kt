package ru.ixvomex.workspace.beta.modules.login

import androidx.lifecycle.ViewModel
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.IamLoginRequest
import ru.ixvomex.workspace.beta.data.remote.dto.IamLoginResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.IamOtpRequest
import ru.ixvomex.workspace.beta.data.remote.dto.IamProjectData
import ru.ixvomex.workspace.beta.data.remote.dto.IamProjectsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.SignInUserRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TokenRefreshRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TokenResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.performRequest

/**
 * The sign-in on the selected server, phase by phase ([LoginPhase]): login and password, a
 * one-time code when the server asks for one, then the project, for which the sign-in tokens are
 * traded (refresh with the project as scope). The account is then stored with the project tokens
 * and becomes the active one. Login and phase go to [processState]; the sign-in challenge and
 * tokens stay in memory only.
 */
class LoginViewModel(
    private val workspaceAPI: WorkspaceAPIClient,
    val userViewModel: UserViewModel,
    private val processState: LoginProcessState,
) : ViewModel() {
    private val _phase = MutableStateFlow(LoginPhase.CREDENTIALS)
    val phase: StateFlow<LoginPhase> = _phase.asStateFlow()

    private val _login = MutableStateFlow("")
    val login: StateFlow<String> = _login.asStateFlow()

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password.asStateFlow()

    private val _otp = MutableStateFlow("")
    val otp: StateFlow<String> = _otp.asStateFlow()

    private val _projects = MutableStateFlow<List<IamProjectData>>(emptyList())
    val projects: StateFlow<List<IamProjectData>> = _projects.asStateFlow()

    private val _selectedProjectId = MutableStateFlow<String?>(null)
    val selectedProjectId: StateFlow<String?> = _selectedProjectId.asStateFlow()

    /** The message of the last failure, cleared by the next edit. */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    private var challenge: String? = null
    private var signInTokens: TokenResponseData? = null

    init {
        processState.restore()?.let { restored ->
            _login.value = restored.login
            if (restored.interrupted) {
                _error.value = INTERRUPTED_MESSAGE
                processState.save(restored.login, LoginPhase.CREDENTIALS)
            }
        }
    }

    fun onLoginChange(login: String) {
        _login.value = login
        _error.value = null
        processState.save(login, _phase.value)
    }

    fun onPasswordChange(password: String) {
        _password.value = password
        _error.value = null
    }

    fun onOtpTextChange(otp: String) {
        _otp.value = otp
        _error.value = null
    }

    fun onProjectSelected(projectId: String) {
        _selectedProjectId.value = projectId
        _error.value = null
    }

    /** The challenge is dropped: going on needs the password again. */
    fun onBackFromOtp() {
        if (_phase.value != LoginPhase.OTP) return
        challenge = null
        _otp.value = ""
        _error.value = null
        setPhase(LoginPhase.CREDENTIALS)
    }

    /** The sign-in tokens are dropped: going on needs the credentials (and code) again. */
    fun onBackFromProject() {
        if (_phase.value != LoginPhase.PROJECT) return
        dropSignIn()
        _error.value = null
        setPhase(LoginPhase.CREDENTIALS)
    }

    fun onFlowCancelled() {
        resetLogin()
    }

    /** Forgets the whole login, saved state included. */
    private fun resetLogin() {
        dropSignIn()
        _login.value = ""
        _password.value = ""
        _error.value = null
        _phase.value = LoginPhase.CREDENTIALS
        processState.clear()
    }

    /** Sends the credentials, or in the OTP phase the code; ignored in the other phases. */
    suspend fun onLoginClick() {
        when (_phase.value) {
            LoginPhase.CREDENTIALS -> submitCredentials()
            LoginPhase.OTP -> submitOtp()
            LoginPhase.AUTHENTICATING, LoginPhase.PROJECT -> Unit
        }
    }

    /** Trades the sign-in tokens for the chosen project's and stores the account as active. */
    suspend fun onProjectConfirm() {
        if (_phase.value != LoginPhase.PROJECT) return
        val project = _projects.value.firstOrNull { it.id == _selectedProjectId.value }
            ?: return fail(LoginPhase.PROJECT, "Выберите проект")
        val refreshToken = signInTokens?.refreshToken
            ?: return fail(LoginPhase.CREDENTIALS, "Сервер не выдал токен для выбора проекта")
        val baseUrl = serverBaseUrl() ?: return fail(LoginPhase.CREDENTIALS, "Сервер не выбран")
        setPhase(LoginPhase.AUTHENTICATING)
        val tokens = when (
            val result = workspaceAPI.performRequest<_, TokenResponseData>(TokenRefreshRequest(baseUrl, refreshToken, scope = project.id))
        ) {
            is ApiResult.Success -> result.value
            // The sign-in refresh token may be used up by now, so the login starts over.
            is ApiResult.Error -> return fail(LoginPhase.CREDENTIALS, failureMessage(result.error))
        }
        val user = when (
            val result = workspaceAPI.performRequest<_, UserResponseData>(SignInUserRequest(baseUrl, tokens.accessToken))
        ) {
            is ApiResult.Success -> result.value
            is ApiResult.Error -> return fail(LoginPhase.CREDENTIALS, failureMessage(result.error))
        }
        // Signing in again to a stored account renews its tokens instead of adding a second one.
        val accountId = userViewModel.repo.accountsFlow.first()
            .firstOrNull { it.baseUrl == baseUrl && it.userId == user.uuid && it.projectId == project.id }
            ?.accountId ?: UUID.randomUUID().toString()
        val account = WorkspaceAccount(
            accountId = accountId,
            baseUrl = baseUrl,
            projectId = project.id,
            projectName = project.name,
            email = user.email,
            userId = user.uuid,
            login = _login.value.trim(),
            displayName = user.displayableName(),
            avatarUrn = user.avatar,
        )
        userViewModel.repo.addAccount(account, tokens.accessToken, tokens.refreshToken ?: refreshToken)
        userViewModel.activeAccountId.first { it == accountId }
        resetLogin()
    }

    private suspend fun submitCredentials() {
        val login = _login.value.trim()
        val password = _password.value
        if (login.isEmpty()) return fail(LoginPhase.CREDENTIALS, "Введите логин")
        if (password.isEmpty()) return fail(LoginPhase.CREDENTIALS, "Введите пароль")
        val baseUrl = serverBaseUrl() ?: return fail(LoginPhase.CREDENTIALS, "Сервер не выбран")
        setPhase(LoginPhase.AUTHENTICATING)
        when (val result = workspaceAPI.performRequest<_, IamLoginResponseData>(IamLoginRequest(baseUrl, login, password))) {
            is ApiResult.Success -> {
                val answer = result.value
                val tokens = answer.tokens
                when {
                    answer.otpRequired && answer.challenge != null -> {
                        challenge = answer.challenge
                        _otp.value = ""
                        setPhase(LoginPhase.OTP)
                    }
                    tokens != null -> loadProjects(tokens)
                    else -> fail(LoginPhase.CREDENTIALS, "Некорректный ответ сервера")
                }
            }
            is ApiResult.Error -> fail(
                LoginPhase.CREDENTIALS,
                if (result.error.kind == ApiErrorKind.UNAUTHORIZED) "Неверный логин или пароль" else failureMessage(result.error),
            )
        }
    }

    private suspend fun submitOtp() {
        val code = _otp.value.trim()
        if (code.isEmpty()) return fail(LoginPhase.OTP, "Введите одноразовый код")
        val currentChallenge = challenge ?: return fail(LoginPhase.CREDENTIALS, INTERRUPTED_MESSAGE)
        val baseUrl = serverBaseUrl() ?: return fail(LoginPhase.CREDENTIALS, "Сервер не выбран")
        setPhase(LoginPhase.AUTHENTICATING)
        when (val result = workspaceAPI.performRequest<_, TokenResponseData>(IamOtpRequest(baseUrl, currentChallenge, code))) {
            is ApiResult.Success -> {
                challenge = null
                loadProjects(result.value)
            }
            // A wrong code leaves the challenge open, so the user can try another one.
            is ApiResult.Error -> fail(
                LoginPhase.OTP,
                if (result.error.code == "invalid_otp") "Неверный код" else failureMessage(result.error),
            )
        }
    }

    /** The projects that the sign-in tokens can be traded for; one project is chosen already. */
    private suspend fun loadProjects(tokens: TokenResponseData) {
        val projects = when (val result = workspaceAPI.performRequest<_, String>(IamProjectsRequest(tokens.accessToken))) {
            is ApiResult.Success -> try {
                projectListJson.decodeFromString<List<IamProjectData>>(result.value)
            } catch (_: SerializationException) {
                return fail(LoginPhase.CREDENTIALS, "Некорректный ответ сервера")
            } catch (_: IllegalArgumentException) {
                return fail(LoginPhase.CREDENTIALS, "Некорректный ответ сервера")
            }
            is ApiResult.Error -> return fail(LoginPhase.CREDENTIALS, failureMessage(result.error))
        }
        if (projects.isEmpty()) return fail(LoginPhase.CREDENTIALS, "У пользователя нет проектов")
        signInTokens = tokens
        _projects.value = projects
        _selectedProjectId.value = projects.singleOrNull()?.id
        setPhase(LoginPhase.PROJECT)
    }

    /** The selected server; no account is active during the sign-in. */
    private suspend fun serverBaseUrl(): String? =
        userViewModel.repo.activeCredentialSnapshot().baseUrl?.takeIf { it.isNotBlank() }

    /** Shows [message] in [phase]; going back to the credentials drops what the sign-in got. */
    private fun fail(phase: LoginPhase, message: String) {
        if (phase == LoginPhase.CREDENTIALS) dropSignIn()
        _error.value = message
        setPhase(phase)
    }

    private fun dropSignIn() {
        challenge = null
        signInTokens = null
        _otp.value = ""
        _projects.value = emptyList()
        _selectedProjectId.value = null
    }

    private fun setPhase(phase: LoginPhase) {
        _phase.value = phase
        processState.save(_login.value, phase)
    }

    private fun failureMessage(error: ApiError): String = when (error.kind) {
        ApiErrorKind.NETWORK, ApiErrorKind.TIMEOUT -> "Сервер недоступен"
        else -> error.message ?: "Не удалось войти"
    }

    private companion object {
        const val INTERRUPTED_MESSAGE = "Вход был прерван. Введите пароль ещё раз."
        val projectListJson = Json { ignoreUnknownKeys = true }
    }
}
