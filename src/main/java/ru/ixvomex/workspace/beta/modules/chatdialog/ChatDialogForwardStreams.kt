/*
 * Loads the list of streams from the workspace server for the active account and wraps the outcome
 * in an ApiResult. It takes one credential snapshot and builds the URL from it. It sends the
 * request, rejects responses from an unexpected origin, and on certain failures refreshes the
 * token once and retries with the same builder. After a successful response it checks again that
 * the snapshot's owner is still the active account, so a result fetched for one account is never
 * handed to another. Every non-cancellation exception is turned into an ApiError instead of
 * propagating.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import io.ktor.client.engine.cio.FailToConnectException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.Parameters
import io.ktor.http.content.TextContent
import io.ktor.http.contentType
import io.ktor.http.isSuccess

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

@Suppress("LongMethod", "LoopWithTooManyJumpStatements", "NestedBlockDepth", "LongParameterList", "StringLiteralDuplication", "TooManyFunctions")
suspend fun ChatDialogViewModel.loadForwardStreams(): ApiResult<List<Stream>, ApiError> {
    // A default StreamsRequest supplies the method, path, headers and flags; every branch below
    // reads its decisions from this object.
    val request = StreamsRequest()
    val repo = client.userViewModel.repo
    // The snapshot is read once, so the base URL, token and owner key stay consistent for the
    // whole call even if the active account changes while the request is in flight.
    val snapshot = repo.activeCredentialSnapshot()
    // This check runs before any network traffic, and a mismatch yields the account-changed error
    // right away.
    if (!requestOwnerMatches(snapshot.ownerKey, null)) return ApiResult.Error(accountChangedError())
    val baseUrl = snapshot.baseUrl
    // Only relative URLs need a server; a null or blank base URL with a relative path fails
    // validation instead of producing a malformed address.
    if (!request.isAbsoluteUrl && baseUrl.isNullOrBlank()) {
        return ApiResult.Error(
            ApiError("Workspace server is not selected", "MISSING_BASE_URL", ApiErrorKind.VALIDATION),
        )
    }
    // This is a var because a successful refresh replaces it before the retry; a missing token
    // becomes an empty string.
    var token = snapshot.accessToken ?: ""
    val hasSessionCookie = token.contains("__Host-sessionid=")
    val apiSuffix = if (request.shouldApplySuffix) (if (hasSessionCookie) "/json" else "/api/v1") else ""
    val fullUrl = if (request.isAbsoluteUrl) request.url else "$baseUrl$apiSuffix${request.url}"
    val ownerKey = snapshot.ownerKey
    return try {
        // A local builder lets the first attempt and the retry share the same method, headers and
        // body, differing only in the token passed in.
        fun requestBuilder(
            url: String,
            authToken: String,
        ) = HttpRequestBuilder().apply {
            url(url)
            // The when is used as an expression, so it must cover every HTTPMethod value; adding a
            // value requires a branch here.
            method =
                when (request.method) {
                    HTTPMethod.GET -> HttpMethod.Get
                    HTTPMethod.POST -> HttpMethod.Post
                    HTTPMethod.PATCH -> HttpMethod.Patch
                    HTTPMethod.DELETE -> HttpMethod.Delete
                    HTTPMethod.PUT -> HttpMethod.Put
                }
            header(HttpHeaders.UserAgent, "Workspace/android/1.0.6")
            // The request data is EmptyRequestData, so no body is attached.
            if (EmptyRequestData::class != EmptyRequestData::class) {
                val bodyMap = Properties.encodeToStringMap(EmptyRequestData.serializer(), request.data)
                if (request.method == HTTPMethod.GET) {
                    url {
                        bodyMap.forEach { (key, value) ->
                            parameters.append(key, value)
                        }
                    }
                } else if (request.isJson) {
                    contentType(ContentType.Application.Json)
                    if (request.encodeExplicitNulls) {
                        setBody(TextContent(explicitNullsRequestJson.encodeToString(EmptyRequestData.serializer(), request.data), ContentType.Application.Json))
                    } else {
                        setBody(request.data)
                    }
                } else {
                    val formData =
                        Parameters.build {
                            bodyMap.forEach { (key, value) ->
                                append(key, value)
                            }
                        }
                    setBody(FormDataContent(formData))
                }
            }
            if (request.requiresApiKey) {
                // The token is sent as the bearer value whatever it holds, including the
                // session-cookie form.
                header(HttpHeaders.Authorization, "Bearer $authToken")
            }
            // Extra headers are added last; header() appends, so a name already set adds a second
            // value rather than replacing it.
            request.additionalHeaders.forEach { (name, value) -> header(name, value) }
        }
        val response = HttpStatement(requestBuilder(fullUrl, token), client.client).execute()
        // The origin is checked against the URL of the request that produced this response, before
        // the status or body is looked at, so even a successful reply from elsewhere is rejected.
        if (!responseOriginMatchesExpected(response.call.request.url.toString(), request.expectedResponseOrigin)) {
            return ApiResult.Error(unexpectedResponseOriginError())
        }
        if (!response.status.isSuccess()) {
            // Only statuses accepted by shouldAttemptTokenRefresh, given that an API key is
            // required, lead to a refresh; other failures return the server's error built from
            // status, body and headers.
            if (shouldAttemptTokenRefresh(response.status.value, request.requiresApiKey)) {
                // A failed refresh is returned unchanged and no retry is sent.
                when (val refreshResult = client.refreshToken(snapshot, token)) {
                    is ApiResult.Error -> {
                        return ApiResult.Error(refreshResult.error)
                    }

                    is ApiResult.Success -> {
                        token = refreshResult.value
                    }
                }
                // There is exactly one retry with the new token; a second failure is never
                // refreshed again.
                val retryResponse = HttpStatement(requestBuilder(fullUrl, token), client.client).execute()
                if (!responseOriginMatchesExpected(retryResponse.call.request.url.toString(), request.expectedResponseOrigin)) {
                    return ApiResult.Error(unexpectedResponseOriginError())
                }
                if (retryResponse.status.isSuccess()) {
                    // A null owner key skips the ownership check; otherwise the account must still
                    // be active or the result is dropped as account-changed.
                    if (ownerKey == null || client.userViewModel.repo.isActiveCredentialOwner(ownerKey)) {
                        val json =
                            Json {
                                ignoreUnknownKeys = true
                                coerceInputValues = true
                                explicitNulls = false
                                encodeDefaults = true
                                isLenient = true
                                prettyPrint = false
                                useAlternativeNames = true
                            }
                        // An oversized body throws ResponseBodyTooLargeException, which the catch
                        // below maps to the body-too-large error.
                        val retryText = retryResponse.readTextWithLimit()
                        // The expected type is a list, so the body is always decoded as JSON.
                        val streams =
                            if (List::class != String::class) {
                                // A body of "[]" gives a successful empty list; a body that is not
                                // a JSON array of streams throws SerializationException, reported
                                // as a malformed response.
                                json.decodeFromString(ListSerializer(Stream.serializer()), retryText)
                            } else {
                                val body =
                                    when {
                                        request.shouldReturnUrl -> retryResponse.call.request.url.toString()
                                        request.hasSessionCookie -> client.sessionCookieStore.getFullSessionCookie() ?: ""
                                        else -> retryText
                                    }
                                body as List<Stream>
                            }
                        return ApiResult.Success(
                            streams,
                            retryResponse.apiResponseMetadata(),
                        )
                    } else {
                        return ApiResult.Error(accountChangedError())
                    }
                }
                // When the retry is still 401, the active account is removed and awaited only if
                // this snapshot's owner still holds it, and then the error is UNAUTHORIZED with
                // status 401.
                if (retryResponse.status.value == 401) {
                    if (ownerKey != null) {
                        client.userViewModel.removeActiveAccountIfOwnerAndWait(ownerKey)
                    }
                    return ApiResult.Error(ApiError("Authentication expired", "401", ApiErrorKind.UNAUTHORIZED, 401))
                }
                return ApiResult.Error(httpApiError(retryResponse.status.value, retryResponse.readTextWithLimit(), retryResponse.headers))
            } else {
                return ApiResult.Error(httpApiError(response.status.value, response.readTextWithLimit(), response.headers))
            }
        } else {
            // Unlike the retry path, this ownership recheck also requires requiresApiKey, so a
            // request without an API key skips it.
            if (request.requiresApiKey && ownerKey != null && !client.userViewModel.repo.isActiveCredentialOwner(ownerKey)) {
                return ApiResult.Error(accountChangedError())
            }
            val json =
                Json {
                    ignoreUnknownKeys = true
                    coerceInputValues = true
                    explicitNulls = false
                    encodeDefaults = true
                    isLenient = true
                    prettyPrint = false
                    useAlternativeNames = true
                }
            // This path uses the same size limit and decoding rules as the retry path.
            val text = response.readTextWithLimit()
            // The expected type is a list, so the body is always decoded as JSON.
            val streams =
                if (List::class != String::class) {
                    json.decodeFromString(ListSerializer(Stream.serializer()), text)
                } else {
                    val body =
                        when {
                            request.shouldReturnUrl -> response.call.request.url.toString()
                            request.hasSessionCookie -> client.sessionCookieStore.getFullSessionCookie() ?: ""
                            else -> text
                        }
                    body as List<Stream>
                }
            return ApiResult.Success(
                streams,
                response.apiResponseMetadata(),
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation keeps propagating; otherwise the
        // final Exception catch would turn it into an error result.
        throw e
    } catch (_: ResponseBodyTooLargeException) {
        ApiResult.Error(responseBodyTooLargeError())
    } catch (_: HttpRequestTimeoutException) {
        ApiResult.Error(ApiError("Request timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
    } catch (_: ConnectTimeoutException) {
        ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
    } catch (_: SocketTimeoutException) {
        // SocketTimeoutException is a subclass of IOException, so it must be caught before the
        // IOException catch to be reported as a timeout and not as a network failure.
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
        // CertificateException is not an IOException, so TLS certificate failures need their own
        // catch to be reported as network errors.
        ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
    } catch (_: Exception) {
        // Anything not matched above, including casting or state errors, becomes a generic request
        // failure.
        ApiResult.Error(ApiError("Request failed", "REQUEST_FAILED", ApiErrorKind.UNKNOWN))
    }
}
