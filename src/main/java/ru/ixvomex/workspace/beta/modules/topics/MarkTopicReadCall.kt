/*
 * Sends a mark-as-read request for one topic through the view model's shared HTTP client and turns
 * every outcome into an ApiResult; only cancellation is rethrown. The flow runs in a fixed order.
 * It takes a credential snapshot, checks its owner and builds the URL, then sends the request and
 * checks the response origin. On success it confirms the same account is still active before
 * decoding TopicsResponseData. If shouldAttemptTokenRefresh approves the failed status, the token
 * is refreshed once and an identical request is retried, and a 401 on that retry removes the
 * owning account.
 */
package ru.ixvomex.workspace.beta.modules.topics

import io.ktor.client.engine.cio.FailToConnectException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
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
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties

import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
import ru.ixvomex.workspace.beta.data.remote.ApiRequest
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
import ru.ixvomex.workspace.beta.data.remote.dto.MarkTopicReadRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

/**
 * Binds one view model and one topic. The view model supplies the HTTP client, credential
 * repository, token refresh and cookie store. Only the topic's uuid is read.
 */
internal class MarkTopicReadCall(
    private val viewModel: TopicsViewModel,
    private val topic: TopicsResponseData,
) {
    /**
     * Each call repeats the whole sequence from a fresh credential snapshot, so one instance can
     * be invoked more than once.
     */
    suspend operator fun invoke(): ApiResult<TopicsResponseData, ApiError> {
        // The request object's url, method and flags drive every later branch. These include the
        // absolute-URL, suffix, API-key, origin, JSON and header settings.
        val apiRequest: ApiRequest<EmptyRequestData, *, ApiError> = MarkTopicReadRequest(topic.uuid)
        // All later token, base URL and owner checks use this one snapshot, even if the active
        // account changes while the call is suspended.
        val credentialSnapshot = viewModel.client.userViewModel.repo.activeCredentialSnapshot()
        // This check runs before any network traffic, so a mismatch returns accountChangedError
        // without sending anything.
        if (!requestOwnerMatches(credentialSnapshot.ownerKey, null)) {
            return ApiResult.Error(accountChangedError())
        }
        val baseUrl = credentialSnapshot.baseUrl
        // Relative URLs need a base URL, so a null or blank one fails early with a VALIDATION
        // error. Absolute URLs skip the check.
        if (!apiRequest.isAbsoluteUrl && baseUrl.isNullOrBlank()) {
            return ApiResult.Error(
                ApiError(
                    message = "Workspace server is not selected",
                    code = "MISSING_BASE_URL",
                    kind = ApiErrorKind.VALIDATION,
                ),
            )
        }
        // A null token becomes the empty string. The variable is mutable because a successful
        // refresh replaces it, and the retry builder then reads the new value.
        var currentApiToken = credentialSnapshot.accessToken.orEmpty()
        // Tokens that contain the "__Host-sessionid=" marker are treated as cookie sessions, which
        // selects a different path suffix below.
        val isHostCookie = currentApiToken.contains("__Host-sessionid=")
        // Branch order matters: the cookie case is tested first, so a cookie token gets "/json"
        // and any other token gets "/api/v1". With shouldApplySuffix false, no suffix is added.
        val suffix = when {
            apiRequest.shouldApplySuffix && isHostCookie -> "/json"
            apiRequest.shouldApplySuffix -> "/api/v1"
            else -> ""
        }
        val url = if (apiRequest.isAbsoluteUrl) {
            apiRequest.url
        } else {
            "${baseUrl}${suffix}${apiRequest.url}"
        }

        try {
            // This builder and the retry builder below are written out separately with the same
            // steps, so a change to one must be copied to the other.
            val response = viewModel.client.client.request {
                this.url(url)
                this.method = when (apiRequest.method) {
                    HTTPMethod.GET -> HttpMethod.Get
                    HTTPMethod.POST -> HttpMethod.Post
                    HTTPMethod.PATCH -> HttpMethod.Patch
                    HTTPMethod.DELETE -> HttpMethod.Delete
                    HTTPMethod.PUT -> HttpMethod.Put
                }
                this.header("User-Agent", "Workspace/android/1.0.6")
                // Request data other than EmptyRequestData goes out as query parameters, JSON or a form.
                if (EmptyRequestData::class != EmptyRequestData::class) {
                    val fields = Properties.Default.encodeToStringMap(EmptyRequestData.serializer(), apiRequest.data)
                    if (apiRequest.method == HTTPMethod.GET) {
                        this.url { fields.forEach { (key, value) -> parameters.append(key, value) } }
                    } else if (apiRequest.isJson) {
                        this.contentType(ContentType.Application.Json)
                        if (apiRequest.encodeExplicitNulls) {
                            setBody(
                                TextContent(
                                    explicitNullsRequestJson.encodeToString(EmptyRequestData.serializer(), apiRequest.data),
                                    ContentType.Application.Json,
                                ),
                            )
                        } else {
                            setBody(apiRequest.data)
                        }
                    } else {
                        setBody(FormDataContent(Parameters.build { fields.forEach { (key, value) -> append(key, value) } }))
                    }
                }
                // The token is read at build time, so this first attempt carries the snapshot
                // token.
                if (apiRequest.requiresApiKey) {
                    this.header(
                        "Authorization", "Bearer $currentApiToken"
                    )
                }
                // Request-specific headers are added last, after User-Agent and Authorization.
                apiRequest.additionalHeaders.forEach { (key, value) ->
                    this.header(key, value)
                }
            }


            // The URL of the request that produced the response is compared with
            // expectedResponseOrigin. On a mismatch the response is dropped unread and an error is
            // returned.
            if (!responseOriginMatchesExpected(
                    response.call.request.url.toString(),
                    apiRequest.expectedResponseOrigin,
                )
            ) {
                return ApiResult.Error(unexpectedResponseOriginError())
            }

            // A null owner key skips both "still active" checks below, so the result is accepted
            // without confirming the account.
            val credentialOwnerKey = credentialSnapshot.ownerKey
            if (response.status.isSuccess()) {
                // On the first attempt, the active-account check runs only for API-key requests.
                // If another account became active while the request was in flight, the result is
                // dropped as accountChangedError.
                if (apiRequest.requiresApiKey && credentialOwnerKey != null) {
                    val requestCredentialStillActive = viewModel.client.userViewModel.repo.isActiveCredentialOwner(
                        credentialOwnerKey,
                    )
                    if (!requestCredentialStillActive) {
                        return ApiResult.Error(accountChangedError())
                    }
                }
                // Unknown keys are ignored, so extra server fields do not fail decoding. Missing
                // or mistyped fields throw SerializationException, which is mapped to
                // MALFORMED_RESPONSE below.
                val json = Json { ignoreUnknownKeys = true }
                // The body read is capped, and going over the cap throws
                // ResponseBodyTooLargeException, which the catch below turns into
                // responseBodyTooLargeError.
                val respBodyStr = response.readTextWithLimit()
                val data = if (TopicsResponseData::class != String::class) {
                    json.decodeFromString(TopicsResponseData.serializer(), respBodyStr)
                } else {
                    // String responses may carry the final URL or the session cookie instead of the body.
                    val text = when {
                        apiRequest.shouldReturnUrl -> response.call.request.url.toString()
                        apiRequest.hasSessionCookie -> viewModel.client.sessionCookieStore.getFullSessionCookie() ?: ""
                        else -> respBodyStr
                    }
                    text as TopicsResponseData
                }

                // Metadata comes from the response itself, not from the decoded body.
                return ApiResult.Success(data, response.apiResponseMetadata())
            }

            // This point is reached only with a non-success status. The shared helper decides from
            // the status code and requiresApiKey whether one refresh-and-retry is allowed. There
            // is no loop, so at most two requests are sent.
            if (shouldAttemptTokenRefresh(response.status.value, apiRequest.requiresApiKey)) {
                // The refresh gets both the snapshot and the token that failed. A refresh error is
                // returned as is, and no retry is sent.
                when (val tokenResult = viewModel.client.refreshToken(credentialSnapshot, currentApiToken)) {
                    is ApiResult.Success -> currentApiToken = tokenResult.value
                    is ApiResult.Error -> return ApiResult.Error(tokenResult.error)
                }

                // The retry repeats the first request exactly, except that Authorization now
                // carries the refreshed token.
                val retriedResponse = viewModel.client.client.request {
                    this.url(url)
                    this.method = when (apiRequest.method) {
                        HTTPMethod.GET -> HttpMethod.Get
                        HTTPMethod.POST -> HttpMethod.Post
                        HTTPMethod.PATCH -> HttpMethod.Patch
                        HTTPMethod.DELETE -> HttpMethod.Delete
                        HTTPMethod.PUT -> HttpMethod.Put
                    }
                    this.header("User-Agent", "Workspace/android/1.0.6")
                    // Request data other than EmptyRequestData goes out as query parameters, JSON or a form.
                    if (EmptyRequestData::class != EmptyRequestData::class) {
                        val fields = Properties.Default.encodeToStringMap(EmptyRequestData.serializer(), apiRequest.data)
                        if (apiRequest.method == HTTPMethod.GET) {
                            this.url { fields.forEach { (key, value) -> parameters.append(key, value) } }
                        } else if (apiRequest.isJson) {
                            this.contentType(ContentType.Application.Json)
                            if (apiRequest.encodeExplicitNulls) {
                                setBody(
                                    TextContent(
                                        explicitNullsRequestJson.encodeToString(EmptyRequestData.serializer(), apiRequest.data),
                                        ContentType.Application.Json,
                                    ),
                                )
                            } else {
                                setBody(apiRequest.data)
                            }
                        } else {
                            setBody(FormDataContent(Parameters.build { fields.forEach { (key, value) -> append(key, value) } }))
                        }
                    }
                    if (apiRequest.requiresApiKey) {
                        this.header(
                            "Authorization", "Bearer $currentApiToken"
                        )
                    }
                    apiRequest.additionalHeaders.forEach { (key, value) ->
                        this.header(key, value)
                    }
                }


                // The retried response passes the same origin check as the first one.
                if (!responseOriginMatchesExpected(
                        retriedResponse.call.request.url.toString(),
                        apiRequest.expectedResponseOrigin,
                    )
                ) {
                    return ApiResult.Error(unexpectedResponseOriginError())
                }

                if (retriedResponse.status.isSuccess()) {
                    // Unlike the first attempt, this check does not test requiresApiKey. Any known
                    // owner key must still be the active account for the retry result to be
                    // accepted.
                    if (credentialOwnerKey != null) {
                        val retryCredentialStillActive =
                            viewModel.client.userViewModel.repo.isActiveCredentialOwner(credentialOwnerKey)
                        if (!retryCredentialStillActive) {
                            return ApiResult.Error(accountChangedError())
                        }
                    }
                    // Decoding works as in the first attempt: unknown keys are ignored and the
                    // read is capped.
                    val retryJson = Json { ignoreUnknownKeys = true }
                    val retryBodyStr = retriedResponse.readTextWithLimit()
                    val retryData = if (TopicsResponseData::class != String::class) {
                        retryJson.decodeFromString(TopicsResponseData.serializer(), retryBodyStr)
                    } else {
                        // String responses may carry the final URL or the session cookie instead of the body.
                        val text = when {
                            apiRequest.shouldReturnUrl -> retriedResponse.call.request.url.toString()
                            apiRequest.hasSessionCookie -> viewModel.client.sessionCookieStore.getFullSessionCookie() ?: ""
                            else -> retryBodyStr
                        }
                        text as TopicsResponseData
                    }

                    return ApiResult.Success(retryData, retriedResponse.apiResponseMetadata())
                }
                // A 401 right after a successful refresh means the new token was rejected as well.
                // Only this status removes the account. Any other failure falls through to the
                // generic HTTP error below.
                if (retriedResponse.status.value == 401) {
                    if (credentialOwnerKey != null) {
                        // Removal is awaited before the error is returned, so callers observe the
                        // account already gone. It is skipped when the snapshot has no owner key.
                        viewModel.client.userViewModel.removeActiveAccountIfOwnerAndWait(credentialOwnerKey)
                    }
                    return ApiResult.Error(
                        ApiError(
                            message = "Authentication expired",
                            code = "401",
                            kind = ApiErrorKind.UNAUTHORIZED,
                            httpStatusCode = 401,
                        ),
                    )
                }

                // Error bodies are also read with the cap, and they go to httpApiError with the
                // status and headers to build the error.
                val retryErrorBodyStr = retriedResponse.readTextWithLimit()

                return ApiResult.Error(httpApiError(retriedResponse.status.value, retryErrorBodyStr, retriedResponse.headers))
            }

            // This handles a non-success first response when no refresh was attempted.
            val errorBodyStr = response.readTextWithLimit()

            return ApiResult.Error(httpApiError(response.status.value, errorBodyStr, response.headers))
        } catch (error: CancellationException) {
            throw error
        } catch (_: ResponseBodyTooLargeException) {
            return ApiResult.Error(responseBodyTooLargeError())
        } catch (_: HttpRequestTimeoutException) {
            return ApiResult.Error(
                ApiError(
                    message = "Request timed out",
                    code = "TIMEOUT",
                    kind = ApiErrorKind.TIMEOUT,
                ),
            )
        } catch (_: ConnectTimeoutException) {
            return ApiResult.Error(
                ApiError(
                    message = "Connection timed out",
                    code = "TIMEOUT",
                    kind = ApiErrorKind.TIMEOUT,
                ),
            )
        } catch (_: SocketTimeoutException) {
            return ApiResult.Error(
                ApiError(
                    message = "Connection timed out",
                    code = "TIMEOUT",
                    kind = ApiErrorKind.TIMEOUT,
                ),
            )
        } catch (_: SerializationException) {
            return ApiResult.Error(
                ApiError(
                    message = "Invalid server response",
                    code = "MALFORMED_RESPONSE",
                    kind = ApiErrorKind.MALFORMED_RESPONSE,
                ),
            )
        } catch (_: UnresolvedAddressException) {
            return ApiResult.Error(
                ApiError(
                    message = "Network unavailable",
                    code = "NETWORK",
                    kind = ApiErrorKind.NETWORK,
                ),
            )
        } catch (_: IOException) {
            return ApiResult.Error(
                ApiError(
                    message = "Network unavailable",
                    code = "NETWORK",
                    kind = ApiErrorKind.NETWORK,
                ),
            )
        } catch (_: FailToConnectException) {
            return ApiResult.Error(
                ApiError(
                    message = "Network unavailable",
                    code = "NETWORK",
                    kind = ApiErrorKind.NETWORK,
                ),
            )
        } catch (_: CertificateException) {
            return ApiResult.Error(
                ApiError(
                    message = "Network unavailable",
                    code = "NETWORK",
                    kind = ApiErrorKind.NETWORK,
                ),
            )
        } catch (_: Exception) {
            return ApiResult.Error(
                ApiError(
                    message = "Request failed",
                    code = "REQUEST_FAILED",
                    kind = ApiErrorKind.UNKNOWN,
                ),
            )
        }
    }
}
