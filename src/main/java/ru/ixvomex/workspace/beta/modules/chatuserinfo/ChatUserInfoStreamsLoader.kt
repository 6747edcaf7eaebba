/*
 * Fetches the stream list for the chat user profile through the workspace API client and returns
 * an ApiResult instead of throwing. The invoke operator takes one credential snapshot, checks the
 * owner and base URL, and builds the target URL. It then hands that URL to send, which builds and
 * executes a single Ktor request. A failed status that qualifies for token refresh leads to one
 * refresh and one resend with the new token, and no further retry. Before a result is accepted,
 * the response origin and the active credential owner are checked, and transport or parsing
 * exceptions are mapped to typed ApiError kinds.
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
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent

import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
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
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.StreamsRequest

/**
 * Loads the streams list when [ChatUserInfoViewModel] refreshes the profile.
 */
internal class ChatUserInfoStreamsLoader(
    private val model: ChatUserInfoViewModel,
) {
    /**
     * Reads the credential snapshot once and reuses it for the owner key, base URL and token. Both
     * attempts and the refresh call therefore work from the same account state, even if the active
     * account changes while a request is in flight.
     */
    suspend operator fun invoke(): ApiResult<List<Stream>, ApiError> {
        val client = model.client
        val request = StreamsRequest()
        val snapshot = client.userViewModel.repo.activeCredentialSnapshot()
        val requestOwner = snapshot.ownerKey
        // Rejects the call before any network traffic when requestOwnerMatches refuses the
        // snapshot's owner key against a null expected owner.
        if (!requestOwnerMatches(requestOwner, null)) {
            return ApiResult.Error(accountChangedError())
        }
        val baseUrl = snapshot.baseUrl
        // A relative request needs a base URL. Absolute request URLs skip this check, so a missing
        // server only matters when the path would be appended to it.
        if (!request.isAbsoluteUrl && baseUrl.isNullOrBlank()) {
            return ApiResult.Error(ApiError("Workspace server is not selected", "MISSING_BASE_URL", ApiErrorKind.VALIDATION))
        }
        val accessToken = snapshot.accessToken.orEmpty()
        // The path prefix depends on the stored token. A token carrying the __Host-sessionid=
        // cookie routes to /json, any other token routes to /api/v1, and requests that opt out of
        // the suffix get no prefix at all.
        val useJsonPath = accessToken.contains("__Host-sessionid=")
        val apiPath = when {
            !request.shouldApplySuffix -> ""
            useJsonPath -> "/json"
            else -> "/api/v1"
        }
        val url = if (request.isAbsoluteUrl) request.url else "$baseUrl$apiPath${request.url}"
        return try {
            var response = send(client, request, url, accessToken)
            // The final request URL, after any redirects, is compared with the origin the request
            // expects. A response from another origin is discarded before its status or body is
            // used.
            if (!responseOriginMatchesExpected(response.call.request.url.toString(), request.expectedResponseOrigin)) {
                return ApiResult.Error(unexpectedResponseOriginError())
            }
            if (response.status.isSuccess()) {
                // On the first attempt the owner is re-checked only for key-bearing requests with
                // a known owner. If the active account changed during the call, the body is
                // dropped in favour of an account-changed error.
                if (!request.requiresApiKey || requestOwner == null || client.userViewModel.repo.isActiveCredentialOwner(requestOwner)) {
                    val json = Json { ignoreUnknownKeys = true }
                    // A ResponseBodyTooLargeException raised while reading ends up in the catch
                    // that returns responseBodyTooLargeError.
                    var text = response.readTextWithLimit()
                    if (List::class != String::class) {
                        ApiResult.Success(
                            json.decodeFromString(ListSerializer(Stream.serializer()), text),
                            response.apiResponseMetadata(),
                        )
                    } else {
                        // String results carry the final URL or the session cookie instead of the body.
                        if (request.shouldReturnUrl) {
                            text = response.call.request.url.toString()
                        } else if (request.hasSessionCookie) {
                            text = client.sessionCookieStore.getFullSessionCookie() ?: ""
                        }
                        ApiResult.Success(text as List<Stream>, response.apiResponseMetadata())
                    }
                } else {
                    ApiResult.Error(accountChangedError())
                }
            } else if (!shouldAttemptTokenRefresh(response.status.value, request.requiresApiKey)) {
                // Failures that do not qualify for refresh return the server's error body as an
                // httpApiError, without a second attempt. Whether a failure qualifies is decided
                // from the status code and whether the request carries a key.
                ApiResult.Error(httpApiError(response.status.value, response.readTextWithLimit(), response.headers))
            } else {
                // Retry once with a refreshed access token.
                val refreshed = when (val result = client.refreshToken(snapshot, accessToken)) {
                    is ApiResult.Success -> result.value
                    is ApiResult.Error -> return ApiResult.Error(result.error)
                }
                // The refresh receives the original snapshot and the token that failed. A refresh
                // error is returned as is, and only a refreshed token leads to this second send to
                // the same URL.
                response = send(client, request, url, refreshed)
                if (!responseOriginMatchesExpected(response.call.request.url.toString(), request.expectedResponseOrigin)) {
                    return ApiResult.Error(unexpectedResponseOriginError())
                }
                if (response.status.isSuccess()) {
                    // After a refresh, the owner check runs whenever the owner is known,
                    // regardless of requiresApiKey.
                    if (requestOwner == null || client.userViewModel.repo.isActiveCredentialOwner(requestOwner)) {
                        val json = Json { ignoreUnknownKeys = true }
                        var text = response.readTextWithLimit()
                        if (List::class != String::class) {
                            ApiResult.Success(
                                json.decodeFromString(ListSerializer(Stream.serializer()), text),
                                response.apiResponseMetadata(),
                            )
                        } else {
                            // String results carry the final URL or the session cookie instead of the body.
                            if (request.shouldReturnUrl) {
                                text = response.call.request.url.toString()
                            } else if (request.hasSessionCookie) {
                                text = client.sessionCookieStore.getFullSessionCookie() ?: ""
                            }
                            ApiResult.Success(text as List<Stream>, response.apiResponseMetadata())
                        }
                    } else {
                        ApiResult.Error(accountChangedError())
                    }
                } else {
                    // A second 401, coming after a fresh token, is treated as expired
                    // authentication. The account that made the request is removed if it is still
                    // active, and the call waits for that removal before returning UNAUTHORIZED.
                    if (response.status.value == 401) {
                        if (requestOwner != null) {
                            client.userViewModel.removeActiveAccountIfOwnerAndWait(requestOwner)
                        }
                        ApiResult.Error(ApiError("Authentication expired", "401", ApiErrorKind.UNAUTHORIZED, 401))
                    } else {
                        ApiResult.Error(httpApiError(response.status.value, response.readTextWithLimit(), response.headers))
                    }
                }
            }
        } catch (error: CancellationException) {
            // Cancellation must propagate so the calling coroutine stops. Without this rethrow,
            // the final catch of Exception would turn it into a REQUEST_FAILED result.
            throw error
        } catch (_: ResponseBodyTooLargeException) {
            ApiResult.Error(responseBodyTooLargeError())
        } catch (_: HttpRequestTimeoutException) {
            ApiResult.Error(ApiError("Request timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (_: ConnectTimeoutException) {
            ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (_: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it has to be caught before
            // the IOException branch to be reported as a timeout rather than a network failure.
            ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (_: SerializationException) {
            // Covers a body that fails to decode into the stream list, for example a JSON object
            // where an array is expected.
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
            // Anything not matched above becomes a generic UNKNOWN error, so no other Exception
            // escapes invoke.
            ApiResult.Error(ApiError("Request failed", "REQUEST_FAILED", ApiErrorKind.UNKNOWN))
        }
    }

    /**
     * Builds one request from the request object and the given token, then executes it on the
     * shared Ktor client. It is called once per attempt, so the retry gets the same method, URL
     * and headers apart from the token.
     */
    private suspend fun send(client: WorkspaceAPIClient, request: StreamsRequest, url: String, accessToken: String): HttpResponse {
        return HttpStatement(
            HttpRequestBuilder().apply {
                url(url)
                // The when is exhaustive over HTTPMethod, so a new enum value will not compile
                // until it is mapped here.
                method = when (request.method) {
                    HTTPMethod.GET -> HttpMethod.Get
                    HTTPMethod.POST -> HttpMethod.Post
                    HTTPMethod.PATCH -> HttpMethod.Patch
                    HTTPMethod.DELETE -> HttpMethod.Delete
                    HTTPMethod.PUT -> HttpMethod.Put
                }
                header(HttpHeaders.UserAgent, "Workspace/android/1.0.6")
                // A body is only built for request types other than EmptyRequestData.
                if (EmptyRequestData::class != EmptyRequestData::class) {
                    val parameters = Properties.Default.encodeToStringMap(EmptyRequestData.serializer(), request.data)
                    when {
                        request.method == HTTPMethod.GET -> {
                            url { parameters.forEach { (key, value) -> this.parameters.append(key, value) } }
                        }
                        request.isJson -> {
                            contentType(ContentType.Application.Json)
                            if (request.encodeExplicitNulls) {
                                setBody(
                                    TextContent(
                                        explicitNullsRequestJson.encodeToString(EmptyRequestData.serializer(), request.data),
                                        ContentType.Application.Json,
                                    )
                                )
                            } else {
                                setBody(request.data)
                            }
                        }
                        else -> {
                            setBody(FormDataContent(Parameters.build { parameters.forEach { (key, value) -> append(key, value) } }))
                        }
                    }
                }
                // The bearer token is attached only to requests that need a key. The same flag
                // gates token refresh and the first-attempt owner check.
                if (request.requiresApiKey) header(HttpHeaders.Authorization, "Bearer $accessToken")
                // Extra headers from the request are appended last, after the User-Agent and
                // Authorization headers.
                request.additionalHeaders.forEach { (key, value) -> header(key, value) }
            },
            client.client,
        ).execute()
    }
}
