package ru.ixvomex.workspace.beta.modules.chooseserver

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.http.URLBuilder
import io.ktor.http.URLProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.ServerSettingsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.ServerSettingsResponseData
import ru.ixvomex.workspace.beta.data.remote.performRequest

/**
 * The server to sign in to: an address typed or picked from the known ones is checked with the
 * server-settings request and, when a workspace server answers, stored as the selected server.
 */
class ChooseServerViewModel(
    private val client: WorkspaceAPIClient,
    private val userViewModel: UserViewModel,
) : ViewModel() {
    /** The servers chosen before, to pick from. */
    val knownServers: StateFlow<List<String>> = userViewModel.repo.baseUrlsFlow
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _address = MutableStateFlow("")
    val address: StateFlow<String> = _address.asStateFlow()

    private val _queryState = MutableStateFlow<QueryState>(QueryState.Idle)
    val queryState: StateFlow<QueryState> = _queryState.asStateFlow()

    /** An edit clears the error of the previous check. */
    fun onAddressChange(address: String) {
        _address.value = address
        if (_queryState.value !is QueryState.Loading) _queryState.value = QueryState.Idle
    }

    /**
     * Checks the address and stores it; true when the sign-in can go on. Ignored while a check
     * runs. A cancelled check leaves the state Idle.
     */
    suspend fun onConnectClick(): Boolean {
        if (_queryState.value is QueryState.Loading) return false
        val baseUrl = serverBaseUrl(_address.value)
        if (baseUrl == null) {
            _queryState.value = QueryState.Error(
                if (_address.value.isBlank()) "Введите адрес сервера" else "Некорректный адрес сервера"
            )
            return false
        }
        _queryState.value = QueryState.Loading
        try {
            when (val result = client.performRequest<_, ServerSettingsResponseData>(ServerSettingsRequest(baseUrl))) {
                is ApiResult.Success -> {
                    userViewModel.addBaseUrlAndWait(baseUrl)
                    _queryState.value = QueryState.Success
                    return true
                }
                is ApiResult.Error -> {
                    _queryState.value = QueryState.Error(
                        when (result.error.kind) {
                            ApiErrorKind.NETWORK, ApiErrorKind.TIMEOUT -> "Сервер недоступен"
                            else -> "По этому адресу нет сервера Workspace"
                        }
                    )
                    return false
                }
            }
        } finally {
            if (_queryState.value is QueryState.Loading) _queryState.value = QueryState.Idle
        }
    }
}

/**
 * The base URL for a typed address: https when no scheme is given, without trailing slashes,
 * query or fragment; null when it is not an http(s) address with a host.
 */
internal fun serverBaseUrl(address: String): String? {
    val text = address.trim().trimEnd('/')
    if (text.isEmpty() || text.any { it.isWhitespace() }) return null
    val withScheme = if ("://" in text) text else "https://$text"
    val url = runCatching { URLBuilder(withScheme).build() }.getOrNull() ?: return null
    if (url.protocol != URLProtocol.HTTPS && url.protocol != URLProtocol.HTTP) return null
    if (url.host.isBlank()) return null
    val port = if (url.specifiedPort != 0 && url.specifiedPort != url.protocol.defaultPort) ":${url.specifiedPort}" else ""
    return "${url.protocol.name}://${url.host}$port${url.encodedPath.trimEnd('/')}"
}
