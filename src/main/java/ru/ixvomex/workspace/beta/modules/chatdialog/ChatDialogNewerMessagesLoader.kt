/*
 * Fetches one page of chat messages newer than a given anchor message for the chat dialog,
 * returning either the decoded list or a classified ApiError. The single method builds a
 * MessagesRequest from the view model's chat and topic, then takes one credential snapshot that
 * supplies the base URL, the access token and the owner key for everything that follows. It sends
 * the request, checks the response origin and the account owner, and decodes the body. One
 * refresh-and-retry runs when the first status qualifies. Every exception except cancellation is
 * turned into an error result.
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
import io.ktor.http.ParametersBuilder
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
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection
import ru.ixvomex.workspace.beta.data.remote.dto.MessagesRequest
import ru.ixvomex.workspace.beta.data.remote.dto.MessagesRequestData

/**
 * Loads the page of messages newer than [anchor] for the chat dialog, performing the
 * workspace API request (including one token refresh and retry) inline.
 */
internal class ChatDialogNewerMessagesLoader(
    private val viewModel: ChatDialogViewModel,
    private val anchor: MessageResponse,
) {
    /**
     * The result comes from at most two HTTP calls: the first attempt and, only after a successful
     * token refresh, one retry with the new token. Both calls go to the same URL with the same
     * body and headers.
     */
    suspend fun load(): ApiResult<List<MessageResponse>, ApiError> {
        val client = viewModel.client
        val apiRequest =
            MessagesRequest(
                viewModel.chatId,
                viewModel.topicUuid,
                ChatDialogViewModel.PAGE_SIZE,
                anchor.uuid,
                MessageSortDirection.ASCENDING,
            )
        // The snapshot is read once and reused for the URL, both tokens and both owner checks, so
        // the request stays tied to the account that was active when loading began.
        val credentialSnapshot = client.userViewModel.repo.activeCredentialSnapshot()
        // This check returns an account-changed error before any network I/O takes place.
        if (!requestOwnerMatches(credentialSnapshot.ownerKey, null)) {
            return ApiResult.Error(accountChangedError())
        }
        val serverAddress = credentialSnapshot.baseUrl
        // A base URL is needed only for relative request URLs. For example, a null or
        // whitespace-only baseUrl with a relative URL yields a VALIDATION error with code
        // MISSING_BASE_URL, while an absolute URL skips this check.
        if (!apiRequest.isAbsoluteUrl && (serverAddress.isNullOrBlank())) {
            return ApiResult.Error(
                ApiError(
                    "Workspace server is not selected",
                    "MISSING_BASE_URL",
                    ApiErrorKind.VALIDATION,
                )
            )
        }
        // A missing token becomes an empty string, so it can still be used for the prefix test and
        // the Authorization header without null handling.
        val accessToken = credentialSnapshot.accessToken ?: ""
        // A token that carries this session-cookie marker selects a different server path prefix
        // below.
        val hasSessionCookie = accessToken.contains("__Host-sessionid=")
        // The first matching branch wins. With shouldApplySuffix false, no prefix is added;
        // otherwise a cookie token gives "/json" and any other token gives "/api/v1". For example,
        // base B and path P become B + "/api/v1" + P.
        val pathPrefix = when {
            !apiRequest.shouldApplySuffix -> ""
            hasSessionCookie -> "/json"
            else -> "/api/v1"
        }
        // The parts are joined with no separator added, so any slash between them has to come from
        // the base URL, the prefix or the request path.
        val requestUrl = when {
            apiRequest.isAbsoluteUrl -> apiRequest.url
            else -> "$serverAddress$pathPrefix${apiRequest.url}"
        }
        return try {
            // The builder is filled in an order that matters: URL and method first, then
            // parameters or body, then authentication, then the extra headers.
            val requestBuilder = HttpRequestBuilder().apply {
                url(requestUrl)
                method = when (apiRequest.method) {
                    HTTPMethod.GET -> HttpMethod.Get
                    HTTPMethod.POST -> HttpMethod.Post
                    HTTPMethod.PATCH -> HttpMethod.Patch
                    HTTPMethod.DELETE -> HttpMethod.Delete
                    HTTPMethod.PUT -> HttpMethod.Put
                }
                header(HttpHeaders.UserAgent, "Workspace/android/1.0.6")
                // The request data is flattened into a string map for query or form use. It is
                // computed even in the JSON branch, where it goes unused.
                val params = Properties.Default.encodeToStringMap(MessagesRequestData.serializer(), apiRequest.data)
                // GET is tested before isJson, so a GET request always sends its data as query
                // parameters and never as a body.
                when {
                    apiRequest.method == HTTPMethod.GET -> {
                        url {
                            params.forEach { (name, value) -> parameters.append(name, value) }
                        }
                    }
                    apiRequest.isJson -> {
                        contentType(ContentType.Application.Json)
                        // With explicit nulls, the data is pre-serialized to text so that null
                        // fields appear in the JSON. Otherwise the object is passed as-is, and the
                        // HTTP client's own configuration serializes it.
                        if (apiRequest.encodeExplicitNulls) {
                            setBody(TextContent(explicitNullsRequestJson.encodeToString(MessagesRequestData.serializer(), apiRequest.data), ContentType.Application.Json))
                        } else {
                            setBody(apiRequest.data)
                        }
                    }
                    else -> {
                        val formData = ParametersBuilder().apply {
                            params.forEach { (name, value) -> append(name, value) }
                        }.build()
                        setBody(FormDataContent(formData))
                    }
                }
                // The bearer header is added only for requests that require an API key. With an
                // empty token it carries the scheme word and nothing after it.
                if (apiRequest.requiresApiKey) {
                    header(HttpHeaders.Authorization, "Bearer $accessToken")
                }
                // The extra headers are added after the standard ones, through the same header
                // call.
                apiRequest.additionalHeaders.forEach { (name, value) ->
                    header(name, value)
                }
            }
            val response = HttpStatement(requestBuilder, client.client).execute()
            // The URL recorded on the response's call is compared with the expected origin. A
            // mismatch is returned as an error before the status or body is read.
            if (!responseOriginMatchesExpected(
                    response.call.request.url.toString(),
                    apiRequest.expectedResponseOrigin,
                )
            ) {
                return ApiResult.Error(unexpectedResponseOriginError())
            }
            if (response.status.isSuccess()) {
                // After a success, the response is discarded with an account-changed error if the
                // snapshot's owner is no longer the active credential owner. This check runs only
                // for keyed requests with a non-null owner key.
                if (apiRequest.requiresApiKey && credentialSnapshot.ownerKey != null &&
                    !client.userViewModel.repo.isActiveCredentialOwner(credentialSnapshot.ownerKey)
                ) {
                    return ApiResult.Error(accountChangedError())
                }
                // The lenient decoder tolerates unknown fields, coerces unusable values, accepts
                // relaxed syntax and allows special float values. Malformed JSON still throws
                // SerializationException, which is reported below as MALFORMED_RESPONSE.
                val json = Json {
                    ignoreUnknownKeys = true
                    coerceInputValues = true
                    isLenient = true
                    allowSpecialFloatingPointValues = true
                }
                // readTextWithLimit can throw ResponseBodyTooLargeException, which the catch
                // clauses below map to their own error.
                val messages = json.decodeFromString(ListSerializer(MessageResponse.serializer()), response.readTextWithLimit())
                return ApiResult.Success(messages, response.apiResponseMetadata())
            }
            // Only this helper decides, from the status code and whether a key is required,
            // whether one refresh is attempted. No more than one retry ever follows.
            if (shouldAttemptTokenRefresh(response.status.value, apiRequest.requiresApiKey)) {
                // A refresh failure is returned unchanged, and no retry is sent.
                val refreshed = when (val tokenResult = client.refreshToken(credentialSnapshot, accessToken)) {
                    is ApiResult.Success -> tokenResult.value
                    is ApiResult.Error -> return ApiResult.Error(tokenResult.error)
                }
                // Retry the same request with the refreshed token.
                val retryBuilder = HttpRequestBuilder().apply {
                    url(requestUrl)
                    method = when (apiRequest.method) {
                        HTTPMethod.GET -> HttpMethod.Get
                        HTTPMethod.POST -> HttpMethod.Post
                        HTTPMethod.PATCH -> HttpMethod.Patch
                        HTTPMethod.DELETE -> HttpMethod.Delete
                        HTTPMethod.PUT -> HttpMethod.Put
                    }
                    header(HttpHeaders.UserAgent, "Workspace/android/1.0.6")
                    val params = Properties.Default.encodeToStringMap(MessagesRequestData.serializer(), apiRequest.data)
                    when {
                        apiRequest.method == HTTPMethod.GET -> {
                            url {
                                params.forEach { (name, value) -> parameters.append(name, value) }
                            }
                        }
                        apiRequest.isJson -> {
                            contentType(ContentType.Application.Json)
                            if (apiRequest.encodeExplicitNulls) {
                                setBody(TextContent(explicitNullsRequestJson.encodeToString(MessagesRequestData.serializer(), apiRequest.data), ContentType.Application.Json))
                            } else {
                                setBody(apiRequest.data)
                            }
                        }
                        else -> {
                            val formData = ParametersBuilder().apply {
                                params.forEach { (name, value) -> append(name, value) }
                            }.build()
                            setBody(FormDataContent(formData))
                        }
                    }
                    if (apiRequest.requiresApiKey) {
                        header(HttpHeaders.Authorization, "Bearer $refreshed")
                    }
                    apiRequest.additionalHeaders.forEach { (name, value) ->
                        header(name, value)
                    }
                }
                // The retry's response goes through the same origin check, the same owner check
                // and the same decoding as the first response.
                val retryResponse = HttpStatement(retryBuilder, client.client).execute()
                if (!responseOriginMatchesExpected(
                        retryResponse.call.request.url.toString(),
                        apiRequest.expectedResponseOrigin,
                    )
                ) {
                    return ApiResult.Error(unexpectedResponseOriginError())
                }
                if (retryResponse.status.isSuccess()) {
                    // Unlike the first attempt, this owner check depends only on the owner key
                    // being non-null and not on requiresApiKey.
                    if (credentialSnapshot.ownerKey != null &&
                        !client.userViewModel.repo.isActiveCredentialOwner(credentialSnapshot.ownerKey)
                    ) {
                        return ApiResult.Error(accountChangedError())
                    }
                    val json = Json {
                        ignoreUnknownKeys = true
                        coerceInputValues = true
                        isLenient = true
                        allowSpecialFloatingPointValues = true
                    }
                    val messages = json.decodeFromString(ListSerializer(MessageResponse.serializer()), retryResponse.readTextWithLimit())
                    return ApiResult.Success(messages, retryResponse.apiResponseMetadata())
                }
                // A 401 even after a refresh removes the snapshot's account, when it has an owner
                // key, and waits for that removal before returning UNAUTHORIZED.
                if (retryResponse.status.value == 401) {
                    credentialSnapshot.ownerKey?.let { ownerKey ->
                        client.userViewModel.removeActiveAccountIfOwnerAndWait(ownerKey)
                    }
                    return ApiResult.Error(
                        ApiError(
                            "Authentication expired",
                            "401",
                            ApiErrorKind.UNAUTHORIZED,
                            401,
                        )
                    )
                }
                // Any other failed retry status is reported through httpApiError, using the
                // retry's status, limited body and headers.
                return ApiResult.Error(
                    httpApiError(
                        retryResponse.status.value,
                        retryResponse.readTextWithLimit(),
                        retryResponse.headers,
                    )
                )
            }
            // This path handles a non-success first response that did not qualify for a refresh.
            val responseText = response.readTextWithLimit()
            return ApiResult.Error(
                httpApiError(
                    response.status.value,
                    responseText,
                    response.headers,
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the caller's coroutine cancellation propagates
            // instead of becoming an error result.
            throw e
        } catch (_: ResponseBodyTooLargeException) {
            // An oversized body from either attempt ends up here.
            return ApiResult.Error(responseBodyTooLargeError())
        } catch (_: HttpRequestTimeoutException) {
            return ApiResult.Error(
                ApiError(
                    "Request timed out",
                    "TIMEOUT",
                    ApiErrorKind.TIMEOUT,
                )
            )
        } catch (_: ConnectTimeoutException) {
            return ApiResult.Error(
                ApiError(
                    "Connection timed out",
                    "TIMEOUT",
                    ApiErrorKind.TIMEOUT,
                )
            )
        } catch (_: SocketTimeoutException) {
            return ApiResult.Error(
                ApiError(
                    "Connection timed out",
                    "TIMEOUT",
                    ApiErrorKind.TIMEOUT,
                )
            )
        } catch (_: SerializationException) {
            return ApiResult.Error(
                ApiError(
                    "Invalid server response",
                    "MALFORMED_RESPONSE",
                    ApiErrorKind.MALFORMED_RESPONSE,
                )
            )
        } catch (_: UnresolvedAddressException) {
            // Catch clauses are tried in order. SocketTimeoutException, an IOException subtype, is
            // handled above, so it is reported as a timeout instead of reaching the general
            // IOException clause.
            return ApiResult.Error(
                ApiError(
                    "Network unavailable",
                    "NETWORK",
                    ApiErrorKind.NETWORK,
                )
            )
        } catch (_: IOException) {
            return ApiResult.Error(
                ApiError(
                    "Network unavailable",
                    "NETWORK",
                    ApiErrorKind.NETWORK,
                )
            )
        } catch (_: FailToConnectException) {
            return ApiResult.Error(
                ApiError(
                    "Network unavailable",
                    "NETWORK",
                    ApiErrorKind.NETWORK,
                )
            )
        } catch (_: CertificateException) {
            // CertificateException is not an IOException, so it gets its own clause, which also
            // reports NETWORK.
            return ApiResult.Error(
                ApiError(
                    "Network unavailable",
                    "NETWORK",
                    ApiErrorKind.NETWORK,
                )
            )
        } catch (_: Exception) {
            // Any remaining exception becomes a generic UNKNOWN error, so this method never throws
            // except on cancellation.
            return ApiResult.Error(
                ApiError(
                    "Request failed",
                    "REQUEST_FAILED",
                    ApiErrorKind.UNKNOWN,
                )
            )
        }
    }

}
