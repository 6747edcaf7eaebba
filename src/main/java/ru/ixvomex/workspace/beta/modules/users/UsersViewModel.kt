/*
 * Loads the workspace's user list for a screen and exposes it, with a load status, as two state
 * flows. Creation and retry both launch loadUsers, which marks the state Loading, calls
 * requestUsers and turns its ApiResult into either a new list and Success or an Error status.
 * requestUsers reads one credential snapshot, builds the URL and request from it, and refreshes
 * the token and repeats the request once when the status calls for it. Every failure except
 * coroutine cancellation comes back as an ApiResult.Error rather than an exception.
 */
package ru.ixvomex.workspace.beta.modules.users

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.ktor.client.engine.cio.FailToConnectException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod
import ru.ixvomex.workspace.beta.data.remote.ResponseBodyTooLargeException
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.accountChangedError
import ru.ixvomex.workspace.beta.data.remote.apiResponseMetadata
import ru.ixvomex.workspace.beta.data.remote.httpApiError
import ru.ixvomex.workspace.beta.data.remote.readTextWithLimit
import ru.ixvomex.workspace.beta.data.remote.requestOwnerMatches
import ru.ixvomex.workspace.beta.data.remote.responseBodyTooLargeError
import ru.ixvomex.workspace.beta.data.remote.responseOriginMatchesExpected
import ru.ixvomex.workspace.beta.data.remote.shouldAttemptTokenRefresh
import ru.ixvomex.workspace.beta.data.remote.unexpectedResponseOriginError
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UsersRequest
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.security.cert.CertificateException

/**
 * The client supplies the HTTP client, the user view model with its credential repository, and the
 * token refresh used by requestUsers.
 */
class UsersViewModel(
    val client: WorkspaceAPIClient
) : ViewModel() {

    /**
     * The list is replaced only on success, so after a failed reload the previous list stays in
     * users while state shows the error.
     */
    private val _users = MutableStateFlow<List<UserResponseData>>(emptyList())
    val users: StateFlow<List<UserResponseData>> = _users

    /**
     * Starts Idle, becomes Loading at the start of each load, then Success or Error when that load
     * ends.
     */
    private val _state = MutableStateFlow<QueryState>(QueryState.Idle)
    val state: StateFlow<QueryState> = _state

    /**
     * The first load starts as soon as the view model is created, so the screen does not have to
     * request it.
     */
    init {
        viewModelScope.launch {
            loadUsers()
        }
    }

    fun retry() {
        // A call while a load is in progress does nothing, so two loads do not write users and
        // state at the same time.
        if (_state.value is QueryState.Loading) return
        viewModelScope.launch {
            loadUsers()
        }
    }

    /**
     * Suspends until the request finishes; code outside a coroutine should call retry, which
     * launches this in viewModelScope.
     */
    suspend fun loadUsers() {
        _state.value = QueryState.Loading

        val result = requestUsers()

        when (result) {
            is ApiResult.Success -> {
                _users.value = result.value
                _state.value = QueryState.Success
            }
            is ApiResult.Error -> {
                // When the error carries no message, the fixed fallback text here is shown
                // instead.
                _state.value = QueryState.Error(
                    result.error.message ?: "Не удалось загрузить пользователей"
                )
            }
        }
    }

    private suspend fun requestUsers(): ApiResult<List<UserResponseData>, ApiError> {
        // The default request model supplies the path, method, extra headers and the flags for
        // suffix, API key, absolute URL and expected origin.
        val requestModel = UsersRequest()

        // One snapshot is read and reused for owner key, base URL, token and refresh, so all of
        // them describe the same account even if the active account changes mid-request.
        val credentialSnapshot = client.userViewModel.repo.activeCredentialSnapshot()
        val requestOwner = credentialSnapshot.ownerKey
        // If requestOwnerMatches rejects the snapshot's owner, nothing is sent and an
        // account-changed error is returned.
        if (!requestOwnerMatches(requestOwner, null)) {
            return ApiResult.Error(accountChangedError())
        }
        val baseURL = credentialSnapshot.baseUrl
        // A base URL is needed only for a relative URL; a missing one gives a VALIDATION error
        // before any network traffic, while an absolute URL ignores it.
        if (!requestModel.isAbsoluteUrl && baseURL.isNullOrBlank()) {
            return ApiResult.Error(
                ApiError(
                    message = "Workspace server is not selected",
                    code = "MISSING_BASE_URL",
                    kind = ApiErrorKind.VALIDATION
                )
            )
        }
        // A null token becomes empty; the session form is chosen only when the token contains the
        // session cookie name.
        val resolvedAccessToken = credentialSnapshot.accessToken.orEmpty()
        val useSession = resolvedAccessToken.contains("__Host-sessionid=")

        val suffix = if (requestModel.shouldApplySuffix) {
            if (useSession) "/json" else "/api/v1"
        } else {
            ""
        }

        val fullUrl = if (requestModel.isAbsoluteUrl) {
            requestModel.url
        } else {
            baseURL + suffix + requestModel.url
        }

        // Builds the users request authorized with the given token.
        fun buildRequest(accessToken: String) = HttpRequestBuilder().apply {
            url(fullUrl)
            // Maps the app's method enum onto the Ktor method; the when covers all five values.
            method = when (requestModel.method) {
                HTTPMethod.GET -> io.ktor.http.HttpMethod.Get
                HTTPMethod.POST -> io.ktor.http.HttpMethod.Post
                HTTPMethod.PATCH -> io.ktor.http.HttpMethod.Patch
                HTTPMethod.DELETE -> io.ktor.http.HttpMethod.Delete
                HTTPMethod.PUT -> io.ktor.http.HttpMethod.Put
            }
            header(
                HttpHeaders.UserAgent,
                "Workspace/android/1.0.6"
            )

            // The token argument is sent only when the model requires an API key; otherwise it has
            // no effect on the request.
            if (requestModel.requiresApiKey) {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
            }

            // Extra headers from the model are added after the user agent and authorization
            // headers.
            requestModel.additionalHeaders.forEach { (k, v) -> header(k, v) }
        }

        return try {
            // The first attempt uses the token from the snapshot.
            val response = HttpStatement(buildRequest(resolvedAccessToken), client.client).execute()
            // Compares the URL of the request that actually produced the response with the
            // expected origin; on a mismatch the body is never read.
            if (!responseOriginMatchesExpected(response.call.request.url.toString(), requestModel.expectedResponseOrigin)) {
                return ApiResult.Error(unexpectedResponseOriginError())
            }

            when {
                response.status.isSuccess() -> {
                    // Before decoding, the snapshot's owner must still be the repository's active
                    // owner; if another account became active, the result is dropped as
                    // account-changed. The check is skipped when no API key is required or the
                    // owner key is null.
                    val liveOwner = credentialSnapshot.ownerKey
                    if (requestModel.requiresApiKey && liveOwner != null &&
                        !client.userViewModel.repo.isActiveCredentialOwner(liveOwner)
                    ) {
                        ApiResult.Error(accountChangedError())
                    } else {
                        // ignoreUnknownKeys lets extra fields pass, but a body that is not an
                        // array of users throws SerializationException, which the catch maps to
                        // MALFORMED_RESPONSE.
                        val responseJson = Json { ignoreUnknownKeys = true }
                        ApiResult.Success(
                            responseJson.decodeFromString(
                                ListSerializer(UserResponseData.serializer()),
                                response.readTextWithLimit()
                            ),
                            response.apiResponseMetadata()
                        )
                    }
                }

                // shouldAttemptTokenRefresh decides from the status code and the API-key flag
                // whether one refresh and retry is made; a failed refresh returns its own error
                // unchanged.
                shouldAttemptTokenRefresh(response.status.value, requestModel.requiresApiKey) -> {
                    // Refresh the token once and repeat the request with it.
                    val refreshedToken = when (val refreshResult = client.refreshToken(credentialSnapshot, resolvedAccessToken)) {
                        is ApiResult.Success -> refreshResult.value
                        is ApiResult.Error -> return ApiResult.Error(refreshResult.error)
                    }

                    // The retry uses the refreshed token, and its response gets no further
                    // refresh, so at most two requests are sent.
                    val retryResponse = HttpStatement(buildRequest(refreshedToken), client.client).execute()
                    if (!responseOriginMatchesExpected(retryResponse.call.request.url.toString(), requestModel.expectedResponseOrigin)) {
                        return ApiResult.Error(unexpectedResponseOriginError())
                    }

                    when {
                        retryResponse.status.isSuccess() -> {
                            val liveOwner = credentialSnapshot.ownerKey
                            // The same active-owner check as on the first success, applied here
                            // whenever the owner key is non-null.
                            if (liveOwner != null && !client.userViewModel.repo.isActiveCredentialOwner(liveOwner)) {
                                ApiResult.Error(accountChangedError())
                            } else {
                                val responseJson = Json { ignoreUnknownKeys = true }
                                ApiResult.Success(
                                    responseJson.decodeFromString(
                                        ListSerializer(UserResponseData.serializer()),
                                        retryResponse.readTextWithLimit()
                                    ),
                                    retryResponse.apiResponseMetadata()
                                )
                            }
                        }

                        // A 401 even after refreshing removes the active account if the snapshot
                        // owner still owns it, waiting for that removal before returning
                        // UNAUTHORIZED.
                        retryResponse.status.value == 401 -> {
                            val ownerKey = credentialSnapshot.ownerKey
                            if (ownerKey != null) {
                                client.userViewModel.removeActiveAccountIfOwnerAndWait(ownerKey)
                            }
                            ApiResult.Error(
                                ApiError(
                                    message = "Authentication expired",
                                    code = "401",
                                    kind = ApiErrorKind.UNAUTHORIZED,
                                    httpStatusCode = 401
                                )
                            )
                        }

                        else -> {
                            // Any other retry status has its body read under the size limit and
                            // passed with status and headers to httpApiError.
                            val text = retryResponse.readTextWithLimit()
                            ApiResult.Error(
                                httpApiError(
                                    statusCode = retryResponse.status.value,
                                    errorBody = text,
                                    headers = retryResponse.headers
                                )
                            )
                        }
                    }
                }

                else -> {
                    // A first response that is neither success nor refreshable is turned into an
                    // error the same way, from its status, limited body and headers.
                    val text = response.readTextWithLimit()
                    ApiResult.Error(
                        httpApiError(
                            statusCode = response.status.value,
                            errorBody = text,
                            headers = response.headers
                        )
                    )
                }
            }
        } catch (error: Exception) {
            // CancellationException is rethrown so cancelling viewModelScope stops the load
            // instead of reporting an error. Arms match top to bottom; SocketTimeoutException is
            // an IOException, so its arm must stay above IOException to yield TIMEOUT rather than
            // NETWORK. A too-large body from any readTextWithLimit call, including error bodies,
            // ends up here.
            when (error) {
                is CancellationException -> throw error
                is ResponseBodyTooLargeException -> ApiResult.Error(responseBodyTooLargeError())
                is HttpRequestTimeoutException -> ApiResult.Error(
                    ApiError(
                        message = "Request timed out",
                        code = "TIMEOUT",
                        kind = ApiErrorKind.TIMEOUT
                    )
                )

                is ConnectTimeoutException,
                is SocketTimeoutException -> ApiResult.Error(
                    ApiError(
                        message = "Connection timed out",
                        code = "TIMEOUT",
                        kind = ApiErrorKind.TIMEOUT
                    )
                )

                is SerializationException -> ApiResult.Error(
                    ApiError(
                        message = "Invalid server response",
                        code = "MALFORMED_RESPONSE",
                        kind = ApiErrorKind.MALFORMED_RESPONSE
                    )
                )

                is UnresolvedAddressException,
                is IOException,
                is FailToConnectException,
                is CertificateException -> ApiResult.Error(
                    ApiError(
                        message = "Network unavailable",
                        code = "NETWORK",
                        kind = ApiErrorKind.NETWORK
                    )
                )

                else -> ApiResult.Error(
                    ApiError(
                        message = "Request failed",
                        code = "REQUEST_FAILED",
                        kind = ApiErrorKind.UNKNOWN
                    )
                )
            }
        }
    }
}
