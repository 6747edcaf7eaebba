/*
 * Sends the request that toggles one topic's done state and returns the outcome as an ApiResult
 * instead of throwing. invoke takes one snapshot of the active credential, checks the owner and
 * base URL, and builds the request URL. It then calls execute and turns any exception it throws
 * into a typed ApiError. execute sends the request that buildRequest makes, checks the response
 * origin and whether the credential's owner is still active, and may refresh the token once and
 * retry. decodeSuccess reads the response body within a size limit and decodes it as
 * TopicsResponseData.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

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
import io.ktor.http.HttpStatusCode
import io.ktor.http.ParametersBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.content.NullBody
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.util.reflect.TypeInfo
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import kotlin.reflect.typeOf
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import ru.ixvomex.workspace.beta.data.ActiveCredentialSnapshot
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
import ru.ixvomex.workspace.beta.data.remote.dto.ToggleTopicDoneRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData

/**
 * Each invocation builds a new ToggleTopicDoneRequest from topic.uuid, so one instance can be
 * invoked again.
 */
internal class ToggleTopicDoneAction(
    private val viewModel: ChatViewModel,
    private val topic: TopicsResponseData,
) {
    /**
     * Never throws for request failures: every non-cancellation exception from execute is returned
     * as ApiResult.Error.
     */
    suspend operator fun invoke(): ApiResult<TopicsResponseData, ApiError> {
        val apiClient = viewModel.client
        val request = ToggleTopicDoneRequest(topic.uuid)
        // The snapshot is read once, so the base URL, token and owner key used for the URL,
        // headers, refresh and owner checks all come from the same credential state.
        val requestCredential = apiClient.userViewModel.repo.activeCredentialSnapshot()
        // Fails fast with accountChangedError before any network work when requestOwnerMatches
        // rejects the snapshot's ownerKey.
        if (!requestOwnerMatches(requestCredential.ownerKey, null)) {
            return ApiResult.Error(accountChangedError())
        }
        val baseUrl = requestCredential.baseUrl
        // Only relative URLs need a base URL; a null or blank one returns a VALIDATION error
        // without sending anything.
        if (!request.isAbsoluteUrl && baseUrl.isNullOrBlank()) {
            return ApiResult.Error(
                ApiError(
                    "Workspace server is not selected",
                    "MISSING_BASE_URL",
                    ApiErrorKind.VALIDATION,
                ),
            )
        }
        // A missing token becomes the empty string, so the session check below is false and any
        // bearer header carries an empty token.
        val currentToken = requestCredential.accessToken.orEmpty()
        val authUsesSession = currentToken.contains("__Host-sessionid=")
        // The suffix depends on the token's form. For base B and request.url U: a token containing
        // the session cookie name gives B/jsonU, any other token gives B/api/v1U, and
        // shouldApplySuffix false gives BU.
        val path = when {
            !request.shouldApplySuffix -> ""
            authUsesSession -> "/json"
            else -> "/api/v1"
        }
        // An absolute request.url is used as is, with no base URL and no suffix.
        val requestUrl = if (request.isAbsoluteUrl) request.url else "${baseUrl.orEmpty()}$path${request.url}"

        return try {
            execute(apiClient, request, requestCredential, currentToken, requestUrl)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseBodyTooLargeException) {
            ApiResult.Error(responseBodyTooLargeError())
        } catch (error: HttpRequestTimeoutException) {
            ApiResult.Error(ApiError("Request timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (error: ConnectTimeoutException) {
            ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (error: SocketTimeoutException) {
            ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (error: SerializationException) {
            ApiResult.Error(
                ApiError(
                    "Invalid server response",
                    "MALFORMED_RESPONSE",
                    ApiErrorKind.MALFORMED_RESPONSE,
                ),
            )
        } catch (error: UnresolvedAddressException) {
            ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (error: IOException) {
            ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (error: FailToConnectException) {
            ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (error: CertificateException) {
            ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (error: Exception) {
            ApiResult.Error(ApiError("Request failed", "REQUEST_FAILED", ApiErrorKind.UNKNOWN))
        }
    }

    /**
     * Makes at most two HTTP calls: the first attempt and, after a successful token refresh, one
     * retry with the new token.
     */
    private suspend fun execute(
        apiClient: WorkspaceAPIClient,
        request: ToggleTopicDoneRequest,
        requestCredential: ActiveCredentialSnapshot,
        currentToken: String,
        requestUrl: String,
    ): ApiResult<TopicsResponseData, ApiError> {
        val firstResponse =
            HttpStatement(
                buildRequest(request, requestUrl, currentToken),
                apiClient.client,
            ).execute()
        // The check uses the URL the call finished on, taken from the response's request, so a
        // response that ended up at another origin is rejected before its status is examined.
        if (!responseOriginMatchesExpected(firstResponse.call.request.url.toString(), request.expectedResponseOrigin)) {
            return ApiResult.Error(unexpectedResponseOriginError())
        }

        val credentialOwnerKey = requestCredential.ownerKey
        if (firstResponse.status.isSuccess()) {
            // A success is discarded when the request sent the API key and the snapshot's owner is
            // no longer the active credential owner, so data fetched for one account is not
            // returned after a switch.
            if (
                request.requiresApiKey &&
                credentialOwnerKey != null &&
                !apiClient.userViewModel.repo.isActiveCredentialOwner(credentialOwnerKey)
            ) {
                return ApiResult.Error(accountChangedError())
            }
            return decodeSuccess(apiClient, request, firstResponse)
        }

        // Only statuses that shouldAttemptTokenRefresh accepts reach the refresh path; a failed
        // refresh returns its own error and no retry is made.
        if (shouldAttemptTokenRefresh(firstResponse.status.value, request.requiresApiKey)) {
            when (val refreshed = apiClient.refreshToken(requestCredential, currentToken)) {
                is ApiResult.Error -> return ApiResult.Error(refreshed.error)
                is ApiResult.Success -> {
                    // The retry rebuilds the request with the refreshed token, because
                    // buildRequest puts the token in the Authorization header.
                    val retryResponse =
                        HttpStatement(
                            buildRequest(request, requestUrl, refreshed.value),
                            apiClient.client,
                        ).execute()
                    if (!responseOriginMatchesExpected(retryResponse.call.request.url.toString(), request.expectedResponseOrigin)) {
                        return ApiResult.Error(unexpectedResponseOriginError())
                    }
                    if (retryResponse.status.isSuccess()) {
                        // On the retry path the owner check runs whenever the snapshot has an
                        // owner key, regardless of requiresApiKey.
                        if (
                            credentialOwnerKey != null &&
                            !apiClient.userViewModel.repo.isActiveCredentialOwner(credentialOwnerKey)
                        ) {
                            return ApiResult.Error(accountChangedError())
                        }
                        return decodeSuccess(apiClient, request, retryResponse)
                    }
                    // A second 401 after a successful refresh removes the account (if its owner
                    // key is known) and waits for that, then reports UNAUTHORIZED with code "401".
                    if (retryResponse.status.value == HttpStatusCode.Unauthorized.value) {
                        if (credentialOwnerKey != null) {
                            apiClient.userViewModel.removeActiveAccountIfOwnerAndWait(credentialOwnerKey)
                        }
                        return ApiResult.Error(
                            ApiError(
                                "Authentication expired",
                                "401",
                                ApiErrorKind.UNAUTHORIZED,
                                HttpStatusCode.Unauthorized.value,
                            ),
                        )
                    }
                    // Any other retry failure becomes an HTTP error built from the retry's status,
                    // body and headers.
                    val body = retryResponse.readTextWithLimit()
                    return ApiResult.Error(httpApiError(retryResponse.status.value, body, retryResponse.headers))
                }
            }
        }

        // Reached for a non-success first response that was not eligible for a refresh.
        val body = firstResponse.readTextWithLimit()
        return ApiResult.Error(httpApiError(firstResponse.status.value, body, firstResponse.headers))
    }

    @Suppress("CAST_NEVER_SUCCEEDS")
    private suspend fun decodeSuccess(
        apiClient: WorkspaceAPIClient,
        request: ToggleTopicDoneRequest,
        response: HttpResponse,
    ): ApiResult<TopicsResponseData, ApiError> {
        // ignoreUnknownKeys lets extra server fields pass. Malformed or mismatched JSON throws
        // SerializationException, which invoke maps to MALFORMED_RESPONSE.
        val json = Json { ignoreUnknownKeys = true }
        var body = response.readTextWithLimit()
        if (TopicsResponseData::class != String::class) {
            val value = json.decodeFromString(TopicsResponseData.serializer(), body)
            return ApiResult.Success(value, response.apiResponseMetadata())
        }
        // Plain-text results carry the final URL or the session cookie instead of the body.
        if (request.shouldReturnUrl) {
            body = response.call.request.url.toString()
        } else if (request.hasSessionCookie) {
            body = apiClient.sessionCookieStore.getFullSessionCookie().orEmpty()
        }
        return ApiResult.Success(body as TopicsResponseData, response.apiResponseMetadata())
    }

    /**
     * A new builder is made for each attempt, so the first call and the retry differ only in the
     * token passed in.
     */
    private fun buildRequest(
        request: ToggleTopicDoneRequest,
        url: String,
        token: String,
    ): HttpRequestBuilder {
        return HttpRequestBuilder().apply {
            url(url)
            // The when is an expression, so a new HTTPMethod entry will not compile until it is
            // mapped here.
            method = when (request.method) {
                HTTPMethod.GET -> HttpMethod.Get
                HTTPMethod.POST -> HttpMethod.Post
                HTTPMethod.PATCH -> HttpMethod.Patch
                HTTPMethod.DELETE -> HttpMethod.Delete
                HTTPMethod.PUT -> HttpMethod.Put
            }
            header(HttpHeaders.UserAgent, "Workspace/android/1.0.6")
            // Requests whose data type is EmptyRequestData carry no payload.
            if (EmptyRequestData::class != EmptyRequestData::class) {
                @Suppress("UNCHECKED_CAST")
                val dataSerializer = EmptyRequestData.serializer() as SerializationStrategy<Any?>
                val formData = Properties.encodeToStringMap(dataSerializer, request.data)
                if (request.method == HTTPMethod.GET) {
                    url {
                        formData.forEach { (key, value) -> parameters.append(key, value) }
                    }
                } else if (request.isJson) {
                    contentType(ContentType.Application.Json)
                    if (request.encodeExplicitNulls) {
                        val jsonBody = explicitNullsRequestJson.encodeToString(dataSerializer, request.data)
                        setBody(TextContent(jsonBody, ContentType.Application.Json))
                    } else {
                        writeDataBody(request.data)
                    }
                } else {
                    setBody(FormDataContent(ParametersBuilder().apply {
                        formData.forEach { (key, value) -> append(key, value) }
                    }.build()))
                }
            }
            // The bearer header is added only for requests that need the API key; with an empty
            // token it is sent as "Bearer " followed by nothing.
            if (request.requiresApiKey) {
                header(HttpHeaders.Authorization, "Bearer $token")
            }
            // Extra headers are added last, and header() appends rather than replaces, so a key
            // already set above is sent twice.
            request.additionalHeaders.forEach { (key, value) -> header(key, value) }
        }
    }

    @OptIn(io.ktor.utils.io.InternalAPI::class)
    private fun HttpRequestBuilder.writeDataBody(data: Any?) {
        when (data) {
            null -> {
                setBody(NullBody)
                bodyType = typeInfoOf<EmptyRequestData>()
            }
            is OutgoingContent -> {
                setBody(data)
                bodyType = null
            }
            else -> {
                setBody(data)
                bodyType = typeInfoOf<EmptyRequestData>()
            }
        }
    }

    /**
     * typeOf is wrapped in runCatching, so if it throws, the TypeInfo gets a null kotlinType and
     * keeps only the class, and no exception escapes.
     */
    private inline fun <reified T : Any> typeInfoOf(): TypeInfo {
        return TypeInfo(
            type = T::class,
            kotlinType =
                @OptIn(ExperimentalStdlibApi::class)
                runCatching { typeOf<T>() }.getOrNull(),
        )
    }
}
