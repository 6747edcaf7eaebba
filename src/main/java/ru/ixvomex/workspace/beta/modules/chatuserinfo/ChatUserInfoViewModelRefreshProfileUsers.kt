/*
 * Fetches the user list for the active account as an extension on ChatUserInfoViewModel, and
 * reports every outcome as an ApiResult rather than throwing, except for cancellation.
 * refreshProfileUsers takes one credential snapshot, builds the URL and sends the call through
 * executeUsersRequest. When the status fails and shouldAttemptTokenRefresh allows it, it refreshes
 * the token once and retries. A successful response goes to decodeUsersResponse. Before decoding,
 * it checks the response origin and that the snapshot's owner is still the active credential
 * owner, so a result for an account switched mid-request is discarded.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import io.ktor.client.engine.cio.FailToConnectException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.EmptyRequestData
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod
import ru.ixvomex.workspace.beta.data.remote.ResponseBodyTooLargeException
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.accountChangedError
import ru.ixvomex.workspace.beta.data.remote.apiResponseMetadata
import ru.ixvomex.workspace.beta.data.remote.explicitNullsRequestJson
import ru.ixvomex.workspace.beta.data.remote.httpApiError
import ru.ixvomex.workspace.beta.data.remote.readTextWithLimit
import ru.ixvomex.workspace.beta.data.remote.requestOwnerMatches
import ru.ixvomex.workspace.beta.data.remote.responseBodyTooLargeError
import ru.ixvomex.workspace.beta.data.remote.responseOriginMatchesExpected
import ru.ixvomex.workspace.beta.data.remote.shouldAttemptTokenRefresh
import ru.ixvomex.workspace.beta.data.remote.unexpectedResponseOriginError
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UsersRequest
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.security.cert.CertificateException

internal suspend fun ChatUserInfoViewModel.refreshProfileUsers(): ApiResult<List<UserResponseData>, ApiError> {
    val request: ApiRequest<*, *, *> = UsersRequest()
    // The snapshot is read once, and every later owner check compares against this snapshot's
    // ownerKey rather than re-reading credentials, which is how an account switch during the call
    // is noticed.
    val snapshot = client.userViewModel.repo.activeCredentialSnapshot()
    if (!requestOwnerMatches(snapshot.ownerKey, null)) return ApiResult.Error(accountChangedError())
    val baseURL = snapshot.baseUrl
    // Only relative request URLs need a base URL; absolute ones bypass it, so a null or blank base
    // fails validation only in the relative case.
    if (!request.isAbsoluteUrl && baseURL.isNullOrBlank()) return ApiResult.Error(ApiError("Workspace server is not selected", "MISSING_BASE_URL", ApiErrorKind.VALIDATION))
    // This is a var because a successful refresh replaces it for the retry; with no stored token
    // it is the empty string.
    var accessToken = snapshot.accessToken.orEmpty()
    // Session-cookie credentials are served under /json, API keys under /api/v1.
    val suffix = if (request.shouldApplySuffix) {
        if (accessToken.contains("__Host-sessionid=")) "/json" else "/api/v1"
    } else ""
    // As an example, base B with an API-key token, a suffix of /api/v1 and request path P gives
    // B/api/v1/P; with no suffix it gives B + P.
    val url = if (request.isAbsoluteUrl) request.url else baseURL + suffix + request.url

    return try {
        var response = executeUsersRequest(client, request, url, accessToken)
        // This compares the URL the call actually went to against the request's expected origin,
        // and it runs before the status is examined, so a mismatched origin is rejected even on
        // success.
        if (!responseOriginMatchesExpected(response.call.request.url.toString(), request.expectedResponseOrigin)) return ApiResult.Error(unexpectedResponseOriginError())
        if (!response.status.isSuccess()) {
            // At most one refresh and one retry happen; a failure after the retry is returned, not
            // refreshed again.
            if (shouldAttemptTokenRefresh(response.status.value, request.requiresApiKey)) {
                // refreshToken receives the original snapshot and the token that just failed.
                when (val refreshed = client.refreshToken(snapshot, accessToken)) {
                    is ApiResult.Success -> {
                        accessToken = refreshed.value
                        response = executeUsersRequest(client, request, url, accessToken)
                        if (!responseOriginMatchesExpected(response.call.request.url.toString(), request.expectedResponseOrigin)) return ApiResult.Error(unexpectedResponseOriginError())
                        if (!response.status.isSuccess()) {
                            // A 401 right after a successful refresh means the new token was
                            // rejected too. The snapshot's account is removed, but only when the
                            // snapshot had an owner, and the removal is awaited before
                            // UNAUTHORIZED is returned.
                            if (response.status.value == 401) {
                                snapshot.ownerKey?.let { client.userViewModel.removeActiveAccountIfOwnerAndWait(it) }
                                return ApiResult.Error(ApiError("Authentication expired", "401", ApiErrorKind.UNAUTHORIZED, 401))
                            }
                            // Reads are capped; an oversized body throws
                            // ResponseBodyTooLargeException, which the catch below turns into
                            // responseBodyTooLargeError.
                            val body = response.readTextWithLimit()
                            return ApiResult.Error(httpApiError(response.status.value, body, response.headers))
                        }
                        // On the retry path the owner check runs whatever requiresApiKey is,
                        // whereas the first-attempt check further down runs only for API-key
                        // requests.
                        if (snapshot.ownerKey != null && !client.userViewModel.repo.isActiveCredentialOwner(snapshot.ownerKey)) {
                            return ApiResult.Error(accountChangedError())
                        }
                        return decodeUsersResponse(client, request, response)
                    }

                    is ApiResult.Error -> return ApiResult.Error(refreshed.error)
                }
            } else {
                val body = response.readTextWithLimit()
                return ApiResult.Error(httpApiError(response.status.value, body, response.headers))
            }
        }

        if (request.requiresApiKey && snapshot.ownerKey != null && !client.userViewModel.repo.isActiveCredentialOwner(snapshot.ownerKey)) {
            return ApiResult.Error(accountChangedError())
        }
        decodeUsersResponse(client, request, response)
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown so that the coroutine still stops; the general Exception catch
        // below would otherwise absorb it.
        throw cancellation
    } catch (_: ResponseBodyTooLargeException) {
        ApiResult.Error(responseBodyTooLargeError())
    } catch (_: HttpRequestTimeoutException) {
        ApiResult.Error(ApiError("Request timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
    } catch (_: ConnectTimeoutException) {
        ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
    } catch (_: SocketTimeoutException) {
        ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
    } catch (_: SerializationException) {
        ApiResult.Error(ApiError("Invalid server response", "MALFORMED_RESPONSE", ApiErrorKind.MALFORMED_RESPONSE))
    } catch (_: UnresolvedAddressException) {
        ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
    } catch (_: IOException) {
        ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
    } catch (_: FailToConnectException) {
        ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
    } catch (_: CertificateException) {
        ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
    } catch (_: Exception) {
        // Any other exception becomes UNKNOWN with REQUEST_FAILED.
        ApiResult.Error(ApiError("Request failed", "REQUEST_FAILED", ApiErrorKind.UNKNOWN))
    }
}

@Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
private suspend fun decodeUsersResponse(client: WorkspaceAPIClient, request: ApiRequest<*, *, *>, response: HttpResponse): ApiResult<List<UserResponseData>, ApiError> {
    // Because unknown keys are ignored, extra server fields are tolerated. Malformed JSON or a
    // missing required field throws SerializationException, which refreshProfileUsers maps to
    // MALFORMED_RESPONSE.
    val json = Json { ignoreUnknownKeys = true }
    // The body is read once, under the same size cap as the error paths.
    var body = response.readTextWithLimit()
    // Only a String result takes the final URL or the session cookie in place of the decoded body.
    if (List::class != String::class) {
        // The decoded list is paired with metadata taken from the same response.
        return ApiResult.Success(
            json.decodeFromString(ListSerializer(UserResponseData.serializer()), body),
            response.apiResponseMetadata(),
        )
    }
    if (request.shouldReturnUrl) {
        body = response.call.request.url.toString()
    } else if (request.hasSessionCookie) {
        body = client.sessionCookieStore.getFullSessionCookie() ?: ""
    }
    return ApiResult.Success(body as List<UserResponseData>, response.apiResponseMetadata())
}

/**
 * This builds one request from the ApiRequest's settings and executes it on client.client. It
 * returns the raw response without checking the status; status and origin checks belong to the
 * caller.
 */
private suspend fun executeUsersRequest(client: WorkspaceAPIClient, request: ApiRequest<*, *, *>, url: String, token: String): HttpResponse {
    return HttpStatement(
        HttpRequestBuilder().apply {
            url(url)
            // The when is exhaustive over HTTPMethod, so adding an enum value forces this mapping
            // to be updated before it compiles.
            method = when (request.method) {
                HTTPMethod.GET -> HttpMethod.Get
                HTTPMethod.POST -> HttpMethod.Post
                HTTPMethod.PATCH -> HttpMethod.Patch
                HTTPMethod.DELETE -> HttpMethod.Delete
                HTTPMethod.PUT -> HttpMethod.Put
            }
            // Every users request carries this fixed User-Agent.
            header(HttpHeaders.UserAgent, "Workspace/android/1.0.6")
            // Request data is only sent for payload types other than EmptyRequestData.
            if (EmptyRequestData::class != EmptyRequestData::class) {
                val fields = Properties.encodeToStringMap(EmptyRequestData.serializer(), request.data as EmptyRequestData)
                if (request.method == HTTPMethod.GET) {
                    url { fields.forEach { (name, value) -> parameters.append(name, value) } }
                } else if (request.isJson) {
                    contentType(ContentType.Application.Json)
                    if (request.encodeExplicitNulls) {
                        val text = explicitNullsRequestJson.encodeToString(EmptyRequestData.serializer(), request.data as EmptyRequestData)
                        setBody(TextContent(text, ContentType.Application.Json))
                    } else {
                        setBody(request.data as EmptyRequestData?)
                    }
                } else {
                    setBody(FormDataContent(Parameters.build { fields.forEach { (name, value) -> append(name, value) } }))
                }
            }
            if (request.requiresApiKey) {
                // The token is attached only for API-key requests, so a refreshed token passed in
                // for a request that needs no API key is not sent.
                header(HttpHeaders.Authorization, "Bearer " + token)
            }
            // Ktor's header() appends, so an additional header that has the same name as one set
            // above adds a second value instead of replacing the first.
            request.additionalHeaders.forEach { (name, value) -> header(name, value) }
        },
        client.client,
    ).execute()
}
