/*
 * Fetches the newest page of messages for the view model's chat and topic and wraps the outcome in
 * an ApiResult instead of throwing. One credential snapshot is taken up front and used for every
 * later step: the owner check, the base URL, the token and the account checks after the response.
 * The local builder is called once with the snapshot token and, after a 401-style refresh, once
 * more with the new token. Every response must come from the expected origin before its body is
 * decoded, and each failure, HTTP or thrown, becomes a typed ApiError.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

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
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection
import ru.ixvomex.workspace.beta.data.remote.dto.MessagesRequest
import ru.ixvomex.workspace.beta.data.remote.dto.MessagesRequestData

/**
 * Returns Success with the decoded list and response metadata, or Error. No exception escapes
 * except coroutine cancellation.
 */
suspend fun fetchLatestMessages(viewModel: ChatDialogViewModel): ApiResult<List<MessageResponse>, ApiError> {
    val client = viewModel.client
    // Descending sort with PAGE_SIZE means the server returns the most recent PAGE_SIZE messages
    // first.
    val request = MessagesRequest(
        viewModel.chatId,
        viewModel.topicUuid,
        ChatDialogViewModel.PAGE_SIZE,
        sortDirection = MessageSortDirection.DESCENDING,
    )
    // Read once so the token, base URL and owner key stay consistent for the whole call, even if
    // the active account changes while it runs.
    val credentialSnapshot = client.userViewModel.repo.activeCredentialSnapshot()
    // The request only proceeds when requestOwnerMatches accepts the snapshot's owner key against
    // a null second argument. Otherwise it fails at once with the account-changed error and
    // nothing is sent.
    return if (!requestOwnerMatches(credentialSnapshot.ownerKey, null)) {
        ApiResult.Error(accountChangedError())
    } else {
        val baseUrl = credentialSnapshot.baseUrl
        // A base URL is needed only for relative request URLs. An absolute URL is used as it
        // stands, so a missing server does not block it.
        if (!request.isAbsoluteUrl && baseUrl.isNullOrBlank()) {
            ApiResult.Error(ApiError("Workspace server is not selected", "MISSING_BASE_URL", ApiErrorKind.VALIDATION))
        } else {
            // A missing token is carried on as an empty string, so the header and the cookie check
            // below still get a value.
            val accessToken = credentialSnapshot.accessToken ?: ""
            val hasSessionCookie = accessToken.contains("__Host-sessionid=")
            val apiSuffix = if (request.shouldApplySuffix) if (hasSessionCookie) "/json" else "/api/v1" else ""
            val fullUrl = if (request.isAbsoluteUrl) {
                request.url
            } else {
                "${baseUrl}$apiSuffix${request.url}"
            }

            // A local function so the retry after a token refresh can rebuild an identical
            // request, with the same URL, method, body and headers, and only the token changed.
            fun buildRequestBuilder(token: String) = HttpRequestBuilder().apply {
                url(fullUrl)
                method = when (request.method) {
                    HTTPMethod.GET -> HttpMethod.Get
                    HTTPMethod.POST -> HttpMethod.Post
                    HTTPMethod.PATCH -> HttpMethod.Patch
                    HTTPMethod.DELETE -> HttpMethod.Delete
                    HTTPMethod.PUT -> HttpMethod.Put
                }

                header("User-Agent", "Workspace/android/1.0.6")

                // Request data is encoded only when its type is not EmptyRequestData.
                if (MessagesRequestData::class != EmptyRequestData::class) {
                    // The data is flattened into a string map. GET requests use it as query
                    // parameters and plain POST-style requests use it as form fields.
                    val formDataMap = Properties.encodeToStringMap(MessagesRequestData.serializer(), request.data)

                    when {
                        request.method == HTTPMethod.GET -> {
                            // GET carries no body, so every field becomes a query parameter
                            // appended to fullUrl.
                            url { formDataMap.forEach { (key, value) -> parameters.append(key, value) } }
                        }

                        request.isJson -> {
                            contentType(ContentType.Application.Json)
                            // With explicit nulls, the data is pre-encoded through
                            // explicitNullsRequestJson into a JSON TextContent so null fields are
                            // written out. Otherwise the typed object is handed to the client to
                            // serialize.
                            if (request.encodeExplicitNulls) {
                                setBody(
                                    TextContent(
                                        explicitNullsRequestJson.encodeToString(MessagesRequestData.serializer(), request.data),
                                        ContentType.Application.Json,
                                    ),
                                )
                            } else {
                                setBody(request.data)
                            }
                        }

                        else -> {
                            // Requests that are neither GET nor JSON send the flattened map as a
                            // URL-encoded form body.
                            setBody(
                                FormDataContent(
                                    Parameters.build {
                                        formDataMap.forEach { (key, value) -> append(key, value) }
                                    },
                                ),
                            )
                        }
                    }
                }

                // The bearer token is attached only to requests that require it. The token comes
                // from the argument, so the retry uses the refreshed one.
                if (request.requiresApiKey) {
                    header(HttpHeaders.Authorization, "Bearer $token")
                }
                // Extra headers are added after the defaults and after Authorization.
                request.additionalHeaders.forEach { (key, value) ->
                    header(key, value)
                }
            }

            try {
                // First attempt, using the token from the snapshot.
                val response = HttpStatement(buildRequestBuilder(accessToken), client.client).execute()

                // The URL of the request that produced this response is checked against the
                // expected origin. A mismatch is rejected before the status or body is looked at.
                if (!responseOriginMatchesExpected(response.call.request.url.toString(), request.expectedResponseOrigin)) {
                    ApiResult.Error(unexpectedResponseOriginError())
                } else {
                    if (response.status.isSuccess()) {
                        // A success counts only if the snapshot owner is still the active account.
                        // If the user switched accounts mid-request, the data is discarded so it
                        // is not shown under the wrong account.
                        if (request.requiresApiKey && credentialSnapshot.ownerKey != null &&
                            !client.userViewModel.repo.isActiveCredentialOwner(credentialSnapshot.ownerKey!!)
                        ) {
                            ApiResult.Error(accountChangedError())
                        } else {
                            // Unknown keys are ignored so extra server fields do not fail
                            // decoding. Malformed JSON raises SerializationException, which is
                            // mapped below.
                            val json = Json { ignoreUnknownKeys = true }
                            ApiResult.Success(
                                json.decodeFromString(
                                    deserializer = ListSerializer(MessageResponse.serializer()),
                                    string = response.readTextWithLimit(),
                                ),
                                response.apiResponseMetadata(),
                            )
                        }
                    } else if (shouldAttemptTokenRefresh(response.status.value, request.requiresApiKey)) {
                        // Refresh the token once and repeat the request with the new one
                        when (
                            val result = client.refreshToken(
                                credentialSnapshot,
                                accessToken,
                            )
                        ) {
                            is ApiResult.Error -> ApiResult.Error(result.error)
                            is ApiResult.Success -> {
                                // The second and last attempt uses the refreshed token. Any status
                                // it returns is final, because no further refresh is tried.
                                val retryResponse = HttpStatement(buildRequestBuilder(result.value), client.client).execute()

                                // The retried response gets the same origin check as the first
                                // one.
                                if (!responseOriginMatchesExpected(retryResponse.call.request.url.toString(), request.expectedResponseOrigin)) {
                                    ApiResult.Error(unexpectedResponseOriginError())
                                } else if (retryResponse.status.isSuccess()) {
                                    when {
                                        // Unlike the first path, this check depends only on the
                                        // owner key being present, not on requiresApiKey.
                                        credentialSnapshot.ownerKey != null && !client.userViewModel.repo.isActiveCredentialOwner(credentialSnapshot.ownerKey!!) ->
                                            ApiResult.Error(accountChangedError())
                                        else -> {
                                            val json = Json { ignoreUnknownKeys = true }
                                            ApiResult.Success(
                                                json.decodeFromString(
                                                    deserializer = ListSerializer(MessageResponse.serializer()),
                                                    string = retryResponse.readTextWithLimit(),
                                                ),
                                                retryResponse.apiResponseMetadata(),
                                            )
                                        }
                                    }
                                } else if (retryResponse.status.value == 401) {
                                    // Still unauthorized after refresh: drop the account if it is still the active one
                                    if (credentialSnapshot.ownerKey != null) {
                                        // Waits until the account is removed, and only if it is
                                        // still the active owner, before reporting the expired
                                        // session.
                                        client.userViewModel.removeActiveAccountIfOwnerAndWait(credentialSnapshot.ownerKey!!)
                                    }
                                    // The error carries status 401 both as its code string and as
                                    // its numeric status.
                                    ApiResult.Error(ApiError("Authentication expired", "401", ApiErrorKind.UNAUTHORIZED, 401))
                                } else {
                                    // Other retry failures are mapped from the status, the
                                    // size-limited body and the headers.
                                    ApiResult.Error(httpApiError(retryResponse.status.value, retryResponse.readTextWithLimit(), retryResponse.headers))
                                }
                            }
                        }
                    } else {
                        // A non-success status that does not qualify for a refresh is mapped
                        // straight to an ApiError, with no retry.
                        ApiResult.Error(httpApiError(response.status.value, response.readTextWithLimit(), response.headers))
                    }
                }
            } catch (exception: CancellationException) {
                // Cancellation is rethrown so the coroutine really stops. Without this, the final
                // Exception catch would turn cancellation into an ordinary error result.
                throw exception
            } catch (_: ResponseBodyTooLargeException) {
                // Raised when a body is larger than readTextWithLimit allows, on either attempt or
                // on an error body.
                ApiResult.Error(responseBodyTooLargeError())
            } catch (_: HttpRequestTimeoutException) {
                ApiResult.Error(ApiError("Request timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
            } catch (_: ConnectTimeoutException) {
                ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
            } catch (_: SocketTimeoutException) {
                // java.net.SocketTimeoutException is an IOException, so it must be caught before
                // the IOException clause or it would be reported as a network error instead of a
                // timeout.
                ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
            } catch (_: SerializationException) {
                // Covers any body that does not decode as a list of MessageResponse.
                ApiResult.Error(ApiError("Invalid server response", "MALFORMED_RESPONSE", ApiErrorKind.MALFORMED_RESPONSE))
            } catch (_: UnresolvedAddressException) {
                // An unresolved host is not an IOException, so it needs its own clause to map to
                // NETWORK.
                ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
            } catch (_: IOException) {
                ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
            } catch (_: io.ktor.client.engine.cio.FailToConnectException) {
                ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
            } catch (_: java.security.cert.CertificateException) {
                // Certificate failures are reported with the same network-unavailable error.
                ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
            } catch (_: Exception) {
                // Anything not matched above becomes a generic UNKNOWN error, so the caller always
                // receives an ApiResult.
                ApiResult.Error(ApiError("Request failed", "REQUEST_FAILED", ApiErrorKind.UNKNOWN))
            }
        }
    }
}
