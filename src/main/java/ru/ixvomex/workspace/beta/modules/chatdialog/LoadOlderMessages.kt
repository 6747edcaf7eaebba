/*
 * Fetches a page of chat messages relative to an anchor message for the dialog view model and
 * wraps the outcome in an ApiResult. One credential snapshot supplies the base URL, token and
 * owner key for the whole call, and the code checks the owner before the request and again after a
 * success. A local builder turns the request data into a Ktor request, so the same request can be
 * rebuilt with a refreshed token for one retry. Statuses and exceptions are mapped to ApiError
 * values, while cancellation is rethrown.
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
import io.ktor.http.contentType
import io.ktor.http.content.TextContent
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

internal suspend fun ChatDialogViewModel.loadOlderMessages(anchor: MessageResponse): ApiResult<List<MessageResponse>, ApiError> {
    // The anchor's uuid goes in as the cursor, together with the page size and a descending sort,
    // so each call pages away from the message it was given.
    val request = MessagesRequest(
        chatId,
        topicUuid,
        ChatDialogViewModel.PAGE_SIZE,
        anchor.uuid,
        MessageSortDirection.DESCENDING,
    )
    val repo = client.userViewModel.repo
    // The snapshot is read once, so the URL, the token and the later owner checks all refer to the
    // same account even if the active account changes while the request is in flight.
    val snapshot = repo.activeCredentialSnapshot()
    // This gate runs before any network work and ends the call with an account-changed error.
    if (!requestOwnerMatches(snapshot.ownerKey, null)) return ApiResult.Error(accountChangedError())
    val activeBaseUrl = snapshot.baseUrl
    // Relative request URLs need a server; a null or blank base URL fails with a VALIDATION error
    // and no request is sent.
    if (!request.isAbsoluteUrl && activeBaseUrl.isNullOrBlank()) {
        return ApiResult.Error(ApiError("Workspace server is not selected", "MISSING_BASE_URL", ApiErrorKind.VALIDATION))
    }
    // A missing token becomes an empty string, which is then used both for the cookie test and for
    // the Authorization header.
    val token = snapshot.accessToken.orEmpty()
    val hasSessionCookie = token.contains("__Host-sessionid=")
    // A token holding the session cookie marker selects "/json", otherwise "/api/v1", and only
    // when the request asks for a suffix. For example, base B with url "/x" and no cookie gives
    // "B/api/v1/x".
    val suffix = if (request.shouldApplySuffix) if (hasSessionCookie) "/json" else "/api/v1" else ""
    val requestUrl = if (request.isAbsoluteUrl) request.url else "${activeBaseUrl}$suffix${request.url}"
    // The builder takes the token as a parameter so the retry can rebuild an identical request
    // with a new token. this@builder is the request data being encoded.
    fun MessagesRequestData.builder(accessToken: String): HttpRequestBuilder = HttpRequestBuilder().apply {
        url(requestUrl)
        method = when (request.method) {
            HTTPMethod.GET -> HttpMethod.Get
            HTTPMethod.POST -> HttpMethod.Post
            HTTPMethod.PATCH -> HttpMethod.Patch
            HTTPMethod.DELETE -> HttpMethod.Delete
            HTTPMethod.PUT -> HttpMethod.Put
        }
        header(HttpHeaders.UserAgent, "Workspace/android/1.0.6")
        // The data is flattened to a string map, which is used as query parameters for GET and as
        // form fields for non-JSON bodies.
        val map = Properties.Default.encodeToStringMap(MessagesRequestData.serializer(), this@builder)
        if (request.method == HTTPMethod.GET) {
            url { map.forEach { (key, value) -> parameters.append(key, value) } }
        } else if (request.isJson) {
            contentType(ContentType.Application.Json)
            // With explicit nulls the body is pre-encoded to text; otherwise the data object is
            // handed to setBody as it is.
            if (request.encodeExplicitNulls) {
                setBody(TextContent(explicitNullsRequestJson.encodeToString(MessagesRequestData.serializer(), this@builder), ContentType.Application.Json))
            } else {
                setBody(request.data)
            }
        } else {
            setBody(FormDataContent(Parameters.build { map.forEach { (key, value) -> append(key, value) } }))
        }
        if (request.requiresApiKey) header(HttpHeaders.Authorization, "Bearer $accessToken")
        request.additionalHeaders.forEach { (key, value) -> header(key, value) }
    }
    return try {
        val response = HttpStatement(request.data.builder(token), client.client).execute()
        // The origin is checked before the status, so a mismatched origin wins even over a
        // successful response.
        if (!responseOriginMatchesExpected(response.call.request.url.toString(), request.expectedResponseOrigin)) return ApiResult.Error(unexpectedResponseOriginError())
        if (response.status.isSuccess()) {
            // If another account became active during the request, the fetched messages are
            // dropped instead of being shown under the wrong owner.
            if (request.requiresApiKey && snapshot.ownerKey != null && !client.userViewModel.repo.isActiveCredentialOwner(snapshot.ownerKey)) return ApiResult.Error(accountChangedError())
            // Unknown keys are ignored, so extra server fields do not fail decoding.
            // readTextWithLimit may throw ResponseBodyTooLargeException, which is caught below.
            val json = Json { ignoreUnknownKeys = true }
            val decoded = json.decodeFromString(ListSerializer(MessageResponse.serializer()), response.readTextWithLimit())
            ApiResult.Success(decoded, response.apiResponseMetadata())
        } else if (shouldAttemptTokenRefresh(response.status.value, request.requiresApiKey)) {
            // A failed refresh returns its error unchanged and no retry is made.
            when (val refresh = client.refreshToken(snapshot, token)) {
                is ApiResult.Error -> ApiResult.Error(refresh.error)
                is ApiResult.Success -> {
                    // Retry once with the refreshed token.
                    val retry = HttpStatement(request.data.builder(refresh.value), client.client).execute()
                    if (!responseOriginMatchesExpected(retry.call.request.url.toString(), request.expectedResponseOrigin)) return ApiResult.Error(unexpectedResponseOriginError())
                    if (retry.status.isSuccess()) {
                        if (snapshot.ownerKey != null && !client.userViewModel.repo.isActiveCredentialOwner(snapshot.ownerKey)) return ApiResult.Error(accountChangedError())
                        val json = Json { ignoreUnknownKeys = true }
                        val decoded = json.decodeFromString(ListSerializer(MessageResponse.serializer()), retry.readTextWithLimit())
                        ApiResult.Success(decoded, retry.apiResponseMetadata())
                    } else if (retry.status.value == 401) {
                        snapshot.ownerKey?.let { ownerKey ->
                            client.userViewModel.removeActiveAccountIfOwnerAndWait(ownerKey)
                        }
                        ApiResult.Error(ApiError("Authentication expired", "401", ApiErrorKind.UNAUTHORIZED, 401))
                    } else {
                        // Other retry failures turn the status, the size-limited body and the
                        // headers into an error.
                        ApiResult.Error(
                            httpApiError(
                                retry.status.value,
                                retry.readTextWithLimit(),
                                retry.headers,
                            )
                        )
                    }
                }
            }
        } else {
            // Statuses that do not qualify for a refresh are reported straight away from the first
            // response.
            ApiResult.Error(
                httpApiError(
                    response.status.value,
                    response.readTextWithLimit(),
                    response.headers,
                )
            )
        }
    } catch (e: CancellationException) {
        // Rethrowing lets coroutine cancellation propagate instead of becoming an error result;
        // the generic Exception catch below would otherwise swallow it.
        throw e
    } catch (e: ResponseBodyTooLargeException) {
        ApiResult.Error(responseBodyTooLargeError())
    } catch (e: HttpRequestTimeoutException) {
        ApiResult.Error(ApiError("Request timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
    } catch (e: ConnectTimeoutException) {
        ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
    } catch (e: SocketTimeoutException) {
        // SocketTimeoutException is an IOException, so this catch must come before the IOException
        // one to be reported as a timeout.
        ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
    } catch (e: SerializationException) {
        // Covers JSON that does not match the message list shape.
        ApiResult.Error(ApiError("Invalid server response", "MALFORMED_RESPONSE", ApiErrorKind.MALFORMED_RESPONSE))
    } catch (e: UnresolvedAddressException) {
        ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
    } catch (e: IOException) {
        ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
    } catch (e: FailToConnectException) {
        ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
    } catch (e: CertificateException) {
        ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
    } catch (e: Exception) {
        // Anything not matched above becomes an UNKNOWN error.
        ApiResult.Error(ApiError("Request failed", "REQUEST_FAILED", ApiErrorKind.UNKNOWN))
    }
}
