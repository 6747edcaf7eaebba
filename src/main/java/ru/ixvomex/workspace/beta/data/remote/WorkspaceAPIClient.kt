/*
 * Builds one Ktor client for all calls and for the realtime socket, and makes sure only one
 * access-token refresh runs at a time. refreshToken takes refreshMutex, checks that the snapshot's
 * owner is still the active account, and reuses a token another caller has already stored. It then
 * asks the per-owner retry gate whether to wait, and only after that trades the stored refresh
 * token for new tokens. On success the new tokens are stored and the gate is cleared. A refusal
 * removes the account, and any other failure is recorded in the gate, whose delays are measured
 * against the injected clock.
 */
package ru.ixvomex.workspace.beta.data.remote

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import ru.ixvomex.workspace.beta.SessionCaptureSender
import ru.ixvomex.workspace.beta.SessionCookieStore
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.ActiveCredentialSnapshot
import ru.ixvomex.workspace.beta.data.Credential
import ru.ixvomex.workspace.beta.data.remote.dto.TokenRefreshRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TokenResponseData

/**
 * The app's HTTP client for the workspace server: CIO with JSON, timeouts and WebSockets, the session cookie
 * captured from every response, the active account's credentials from [userViewModel]. Requests
 * go through [performRequest].
 */
class WorkspaceAPIClient(
    val userViewModel: UserViewModel,
    val sessionCookieStore: SessionCookieStore = SessionCookieStore(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    val client: HttpClient = HttpClient(CIO) {
        install(ContentNegotiation) {
            // ignoreUnknownKeys lets a DTO declare only the fields it reads, so extra keys from
            // the server don't make decoding fail.
            json(Json { ignoreUnknownKeys = true })
        }
        // The 30 s request limit covers the whole exchange, and the separate 15 s limit covers
        // only opening the connection.
        install(HttpTimeout) {
            requestTimeoutMillis = REQUEST_TIMEOUT_MILLIS
            connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS
        }
        // The realtime connection (EventsRepository)
        install(WebSockets)
        // capture is built once per client and holds the same sessionCookieStore that this class
        // exposes as a property.
        val capture = SessionCaptureSender(sessionCookieStore)
        // The Send hook runs on every outgoing request, and the WebSocket handshake uses this
        // client too.
        install(createClientPlugin("session-capture") { on(Send) { request -> capture(this, request) } })
    }

    /**
     * The lock is held across the network call, so concurrent 401s queue up instead of sending the
     * same refresh token in parallel.
     */
    private val refreshMutex = Mutex()
    /**
     * Keyed by ownerKey, so one account's failures don't slow down another account's refresh.
     */
    private val refreshRetryGate = RefreshRetryGate()

    /**
     * A new access token for the snapshot's owner, after a 401 on [expectedToken]. One refresh
     * runs at a time; a caller that waited for another one's refresh gets its token. A refresh
     * that the server refuses ends the owner's session; network and server failures back off.
     */
    suspend fun refreshToken(snapshot: ActiveCredentialSnapshot, expectedToken: String): ApiResult<String, ApiError> {
        // A snapshot with no owner or no base URL is treated as an ended session, without locking
        // and without network.
        val ownerKey = snapshot.ownerKey ?: return ApiResult.Error(sessionEndedError())
        val baseUrl = snapshot.baseUrl ?: return ApiResult.Error(sessionEndedError())
        val repository = userViewModel.repo
        return refreshMutex.withLock {
            // While this call waited for the lock, the active account may have changed, and
            // writing tokens now would touch an account that is no longer active.
            if (!repository.isActiveCredentialOwner(ownerKey)) return@withLock ApiResult.Error(accountChangedError())
            val current = repository.credentialStore.read(ownerKey, Credential.ACCESS_TOKEN)
            // Example: A and B both get a 401 on "t1". A refreshes to "t2", then B reads "t2",
            // which is not "t1", and returns it without a network call. A null token falls through
            // to a real refresh.
            if (current != null && current != expectedToken) return@withLock ApiResult.Success(current, ApiResponseMetadata(200, null))
            // While the gate reports any delay left, the call fails fast with kind NETWORK and the
            // server is not contacted.
            if (refreshRetryGate.remainingDelayMillis(ownerKey, clock()) > 0) {
                return@withLock ApiResult.Error(
                    ApiError(message = "Token refresh is backing off", code = "REFRESH_BACKOFF", kind = ApiErrorKind.NETWORK)
                )
            }
            val refreshToken = repository.credentialStore.read(ownerKey, Credential.REFRESH_TOKEN)
            if (refreshToken == null) {
                // With no refresh token there is nothing to renew. The account is removed only if
                // it is still the owner, and this call waits for that to finish before it reports
                // the error.
                userViewModel.removeActiveAccountIfOwnerAndWait(ownerKey)
                return@withLock ApiResult.Error(sessionEndedError())
            }
            when (val result = performRequest<_, TokenResponseData>(TokenRefreshRequest(baseUrl, refreshToken))) {
                is ApiResult.Success -> {
                    refreshRetryGate.clear(ownerKey)
                    val tokens = result.value
                    // If the reply omits a new refresh token, the old one is kept.
                    repository.updateTokens(ownerKey, tokens.accessToken, tokens.refreshToken ?: refreshToken)
                    ApiResult.Success(tokens.accessToken, result.metadata)
                }
                is ApiResult.Error -> {
                    val error = result.error
                    // Both UNAUTHORIZED and VALIDATION count as a refusal of the refresh token.
                    if (error.kind == ApiErrorKind.UNAUTHORIZED || error.kind == ApiErrorKind.VALIDATION) {
                        // The server refused the refresh token: the session is over.
                        refreshRetryGate.clear(ownerKey)
                        userViewModel.removeActiveAccountIfOwnerAndWait(ownerKey)
                        ApiResult.Error(sessionEndedError())
                    } else {
                        // Other failures are recorded with the current time, and a later call
                        // within the gate's delay is turned away at the earlier check.
                        refreshRetryGate.recordFailure(ownerKey, error, clock())
                        ApiResult.Error(error)
                    }
                }
            }
        }
    }

    /**
     * One 401 error covers the missing snapshot fields, a missing refresh token and a refused
     * refresh, so callers handle all of them the same way.
     */
    private fun sessionEndedError() = ApiError(
        message = "Authentication expired",
        code = "401",
        kind = ApiErrorKind.UNAUTHORIZED,
        httpStatusCode = 401,
    )

    private companion object {
        const val REQUEST_TIMEOUT_MILLIS = 30_000L
        const val CONNECT_TIMEOUT_MILLIS = 15_000L
    }
}
