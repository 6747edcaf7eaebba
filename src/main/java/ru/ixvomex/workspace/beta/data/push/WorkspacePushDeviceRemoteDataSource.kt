/*
 * Registers and deletes a push device on the workspace server and tells callers only whether the
 * call succeeded. Deletion uses the client's shared performRequest. Registration builds its own
 * exchange: performRegistration reads one credential snapshot and builds the URL. sendRegistration
 * then sends through executeRequest, checks the response origin and may retry once after a token
 * refresh. parseSuccess checks the owner again before it decodes. performRegistration turns
 * exceptions thrown by the exchange into ApiError values, but cancellation is rethrown.
 */
package ru.ixvomex.workspace.beta.data.push

import android.util.Log

import io.ktor.client.engine.cio.FailToConnectException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.ParametersBuilder
import io.ktor.http.content.TextContent

import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap

import ru.ixvomex.workspace.beta.data.ActiveCredentialSnapshot
import ru.ixvomex.workspace.beta.data.ApiKeyRepository
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod
import ru.ixvomex.workspace.beta.data.remote.ResponseBodyTooLargeException
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.accountChangedError
import ru.ixvomex.workspace.beta.data.remote.performRequest
import ru.ixvomex.workspace.beta.data.remote.apiResponseMetadata
import ru.ixvomex.workspace.beta.data.remote.explicitNullsRequestJson
import ru.ixvomex.workspace.beta.data.remote.httpApiError
import ru.ixvomex.workspace.beta.data.remote.readTextWithLimit
import ru.ixvomex.workspace.beta.data.remote.requestOwnerMatches
import ru.ixvomex.workspace.beta.data.remote.responseBodyTooLargeError
import ru.ixvomex.workspace.beta.data.remote.responseOriginMatchesExpected
import ru.ixvomex.workspace.beta.data.remote.shouldAttemptTokenRefresh
import ru.ixvomex.workspace.beta.data.remote.unexpectedResponseOriginError
import ru.ixvomex.workspace.beta.data.remote.dto.DeletePushDeviceRequest
import ru.ixvomex.workspace.beta.data.remote.dto.PushDeviceRequestData
import ru.ixvomex.workspace.beta.data.remote.dto.PushDeviceResponse
import ru.ixvomex.workspace.beta.data.remote.dto.PutPushDeviceRequest

/**
 * Sends the push device registration and deletion through the shared API client, refreshing the
 * token at most once and reducing the result to a Boolean for callers.
 */
class WorkspacePushDeviceRemoteDataSource(
    private val client: WorkspaceAPIClient
) : PushDeviceRemoteDataSource {
    companion object {
        /**
         * Used only for the success messages; failures are not logged here.
         */
        private const val TAG = "PushDeviceRegistration"
    }

    override suspend fun register(registrationUuid: String, data: PushDeviceRequestData): Boolean {
        // The ApiError detail is dropped once it is reduced to a Boolean, so callers cannot tell a
        // network failure from an HTTP or account error.
        val result = performRegistration(registrationUuid = registrationUuid, data = data)
        val registered = result is ApiResult.Success
        if (registered) {
            Log.i(TAG, "Push device registration succeeded")
        }
        return registered
    }

    /**
     * Deletes the registration through the generic request path; true only for ApiResult.Success,
     * and only success is logged.
     */
    override suspend fun delete(registrationUuid: String): Boolean {
        val deleted = client.performRequest(DeletePushDeviceRequest(registrationUuid)) is ApiResult.Success
        if (deleted) {
            Log.i(TAG, "Push device deletion succeeded")
        }
        return deleted
    }

    private suspend fun performRegistration(
        registrationUuid: String,
        data: PushDeviceRequestData
    ): ApiResult<PushDeviceResponse, ApiError> {
        val request = PutPushDeviceRequest(registrationUuid, data)
        val repo = client.userViewModel.repo
        // The snapshot is read once. The same owner key, base URL and token serve the whole
        // exchange, the refresh retry included.
        val snapshot = repo.activeCredentialSnapshot()
        // If requestOwnerMatches rejects the snapshot's owner key against null, the method stops
        // with accountChangedError before any network work.
        if (!requestOwnerMatches(snapshot.ownerKey, null)) {
            return ApiResult.Error(accountChangedError())
        }
        val baseUrl = snapshot.baseUrl
        // Absolute request URLs do not need a base URL. A relative one with a null or blank base
        // URL fails as VALIDATION and nothing is sent.
        if (request.isAbsoluteUrl.not() && baseUrl.isNullOrBlank()) {
            return ApiResult.Error(
                ApiError(
                    "Workspace server is not selected",
                    "MISSING_BASE_URL",
                    ApiErrorKind.VALIDATION
                )
            )
        }
        // A missing token becomes an empty string, so the session check below is false and the
        // API-key path is taken.
        val token: String = snapshot.accessToken.orEmpty()
        val isWorkspaceSession = token.contains("__Host-sessionid=")
        val suffix =
            if (request.shouldApplySuffix) {
                // For a relative url U, a session-cookie token gives baseUrl + "/json" + U. Any
                // other token gives baseUrl + "/api/v1" + U.
                if (isWorkspaceSession) "/json" else "/api/v1"
            } else {
                ""
            }
        // The parts are joined directly, with no separator added or removed.
        val url = if (request.isAbsoluteUrl) request.url else "${baseUrl}${suffix}${request.url}"
        // Only failures of the HTTP exchange itself are mapped to an ApiError; credential lookup errors propagate.
        return try {
            sendRegistration(
                request = request,
                url = url,
                token = token,
                snapshot = snapshot,
                repo = repo,
                data = data
            )
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation stays cancellation and is not turned into an
            // error result. It must stay above the Exception catch.
            throw error
        } catch (_: ResponseBodyTooLargeException) {
            // The first matching catch wins. SocketTimeoutException is an IOException, so its
            // catch must stay above the IOException one to be reported as TIMEOUT rather than
            // NETWORK.
            ApiResult.Error(responseBodyTooLargeError())
        } catch (_: HttpRequestTimeoutException) {
            ApiResult.Error(ApiError("Request timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (_: ConnectTimeoutException) {
            ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (_: SocketTimeoutException) {
            ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (_: SerializationException) {
            // Raised mainly when parseSuccess cannot decode the body into PushDeviceResponse.
            ApiResult.Error(ApiError("Invalid server response", "MALFORMED_RESPONSE", ApiErrorKind.MALFORMED_RESPONSE))
        } catch (_: UnresolvedAddressException) {
            ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (_: IOException) {
            ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (_: FailToConnectException) {
            ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (_: CertificateException) {
            // Certificate failures are reported to callers as a NETWORK error, the same as an
            // unreachable host.
            ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (_: Exception) {
            // Any other Exception becomes UNKNOWN. Throwables that are not Exceptions still
            // propagate.
            ApiResult.Error(ApiError("Request failed", "REQUEST_FAILED", ApiErrorKind.UNKNOWN))
        }
    }

    private suspend fun sendRegistration(
        request: PutPushDeviceRequest,
        url: String,
        token: String,
        snapshot: ActiveCredentialSnapshot,
        repo: ApiKeyRepository,
        data: PushDeviceRequestData
    ): ApiResult<PushDeviceResponse, ApiError> {
        // A var because the refresh path replaces it with the retry's response.
        var response: HttpResponse = executeRequest(
            request = request,
            url = url,
            token = token,
            data = data
        )
        // The URL the call actually went to is checked before the status. So even an error
        // response from an unexpected origin is rejected without its body being read.
        if (!responseOriginMatchesExpected(
                response.call.request.url.toString(),
                request.expectedResponseOrigin
            )
        ) {
            return ApiResult.Error(unexpectedResponseOriginError())
        }
        if (response.status.isSuccess()) {
            // On the first attempt the owner is checked only when an API key was sent. After a
            // refresh it is always checked (see below).
            return parseSuccess(response, request, snapshot, repo, checkOwner = request.requiresApiKey)
        }
        // There is no loop, so at most one refresh and one retry happen per registration.
        if (shouldAttemptTokenRefresh(response.status.value, request.requiresApiKey)) {
            // A failed refresh returns its own error unchanged. The refreshed token is used only
            // for this retry; the snapshot is not updated.
            val refreshedToken = when (val tokenResult = client.refreshToken(snapshot, token)) {
                is ApiResult.Success -> tokenResult.value
                is ApiResult.Error -> return ApiResult.Error(tokenResult.error)
            }
            response = executeRequest(
                request = request,
                url = url,
                token = refreshedToken,
                data = data
            )
            if (!responseOriginMatchesExpected(
                    response.call.request.url.toString(),
                    request.expectedResponseOrigin
                )
            ) {
                return ApiResult.Error(unexpectedResponseOriginError())
            }
            if (response.status.isSuccess()) {
                return parseSuccess(response, request, snapshot, repo, checkOwner = true)
            }
            // A second 401 after a fresh token ends the session. The active account is removed
            // only when the snapshot has an owner key, and the call waits for that removal before
            // reporting UNAUTHORIZED.
            if (response.status.value == 401) {
                val ownerKey = snapshot.ownerKey
                if (ownerKey != null) {
                    client.userViewModel.removeActiveAccountIfOwnerAndWait(ownerKey)
                }
                return ApiResult.Error(
                    ApiError(
                        "Authentication expired",
                        "401",
                        ApiErrorKind.UNAUTHORIZED,
                        401
                    )
                )
            }
        }
        // Reached for any failure that was not refreshed, or a non-401 failure after the retry.
        // The limited read can throw ResponseBodyTooLargeException, which performRegistration
        // maps.
        val text = response.readTextWithLimit()
        return ApiResult.Error(httpApiError(response.status.value, text, response.headers))
    }

    private suspend fun parseSuccess(
        response: HttpResponse,
        request: PutPushDeviceRequest,
        snapshot: ActiveCredentialSnapshot,
        repo: ApiKeyRepository,
        checkOwner: Boolean
    ): ApiResult<PushDeviceResponse, ApiError> {
        val ownerKey = snapshot.ownerKey
        // The owner is checked again before the body is read, so a reply that lands after an
        // account switch is not decoded. A null owner key skips this check.
        if (checkOwner &&
            ownerKey != null &&
            repo.isActiveCredentialOwner(ownerKey).not()
        ) {
            return ApiResult.Error(accountChangedError())
        }
        // Built on each call. ignoreUnknownKeys lets extra server fields through instead of
        // failing decoding.
        val json = Json { ignoreUnknownKeys = true }
        val body = response.readTextWithLimit()
        // A body that does not fit PushDeviceResponse throws SerializationException, which becomes
        // MALFORMED_RESPONSE upstream.
        return ApiResult.Success(json.decodeFromString<PushDeviceResponse>(body), response.apiResponseMetadata())
    }

    private suspend fun executeRequest(
        request: PutPushDeviceRequest,
        url: String,
        token: String,
        data: PushDeviceRequestData
    ): HttpResponse {
        val builder = HttpRequestBuilder().apply {
            url(url)
            // The when is exhaustive over HTTPMethod, so adding an enum value forces a mapping
            // here.
            method = when (request.method) {
                HTTPMethod.GET -> HttpMethod.Get
                HTTPMethod.POST -> HttpMethod.Post
                HTTPMethod.PATCH -> HttpMethod.Patch
                HTTPMethod.DELETE -> HttpMethod.Delete
                HTTPMethod.PUT -> HttpMethod.Put
            }
            header(HttpHeaders.UserAgent, "Workspace/android/1.0.6")
            if (PushDeviceRequestData::class != EmptyRequestData::class) {
                // The fields are flattened to a string map. GET uses them as query parameters, and
                // non-JSON bodies use them as form fields.
                val fields = Properties.encodeToStringMap(data)
                if (request.method == HTTPMethod.GET) {
                    url {
                        fields.forEach { (key, value) -> parameters.append(key, value) }
                    }
                } else if (request.isJson) {
                    contentType(ContentType.Application.Json)
                    // explicitNullsRequestJson writes null fields into the JSON. Otherwise
                    // setBody(data) leaves encoding to the Ktor client's content-negotiation
                    // setup.
                    if (request.encodeExplicitNulls) {
                        setBody(TextContent(explicitNullsRequestJson.encodeToString(data), ContentType.Application.Json))
                    } else {
                        setBody(data)
                    }
                } else {
                    val parameters = ParametersBuilder().apply {
                        fields.forEach { (key, value) -> append(key, value) }
                    }.build()
                    setBody(FormDataContent(parameters))
                }
            }
            // The Bearer header is added only for API-key requests. On the retry, token is the
            // refreshed value.
            if (request.requiresApiKey) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            // header() appends rather than replaces, so an extra header with a name already set is
            // sent twice.
            request.additionalHeaders.forEach { (key, value) -> header(key, value) }
        }
        // Exceptions thrown here reach performRegistration's catch blocks through
        // sendRegistration.
        return client.client.request(builder)
    }
}
