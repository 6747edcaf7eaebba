/*
 * Loads the stream bindings for the chat user info screen through the view model's API client and
 * returns either the decoded list or a typed ApiError. A credential snapshot taken once at the
 * start supplies the base URL, the token and the owner key. The owner key is checked again after a
 * successful response, so results fetched for an account that has since been replaced are dropped.
 * A local builder assembles the request and can run twice: first with the stored token, then with
 * a refreshed one when shouldAttemptTokenRefresh allows a single retry. Transport and parsing
 * failures become ApiError kinds in one catch chain, while cancellation is rethrown.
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
import io.ktor.http.HttpMethod
import io.ktor.http.ParametersBuilder
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.content.TextContent

import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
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
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingsRequestData

/**
 * Keeps only the view model and reads its client again on every invocation.
 */
internal class StreamBindingsLoader(private val model: ChatUserInfoViewModel) {

    /**
     * The CoroutineScope receiver makes this callable only inside a scope; the receiver itself is
     * not used.
     */
    suspend fun CoroutineScope.invoke(): ApiResult<List<StreamBindingResponseData>, ApiError> {
        return load(model.client)
    }

    private suspend fun load(client: WorkspaceAPIClient): ApiResult<List<StreamBindingResponseData>, ApiError> {
        val request = StreamBindingsRequest()
        val repo = client.userViewModel.repo
        // One snapshot feeds every later step, so the URL, token and owner key all come from the
        // same credentials even if the repository changes during the request.
        val credentialSnapshot = repo.activeCredentialSnapshot()
        // Returns accountChangedError before any network traffic when requestOwnerMatches rejects
        // the snapshot's owner key.
        if (!requestOwnerMatches(credentialSnapshot.ownerKey, null)) {
            return ApiResult.Error(accountChangedError())
        }
        val baseUrl = credentialSnapshot.baseUrl
        // An absolute request URL needs no base, so a missing server is a validation error only
        // for relative paths.
        if (!request.isAbsoluteUrl && (baseUrl.isNullOrBlank())) {
            return ApiResult.Error(ApiError("Workspace server is not selected", "MISSING_BASE_URL", ApiErrorKind.VALIDATION))
        }
        val token = credentialSnapshot.accessToken.orEmpty()
        // A token that carries the session cookie marker selects "/json" as the prefix, and any
        // other token selects "/api/v1". For example, base B and path P become B/api/v1/P for a
        // bearer token, and B unchanged plus P when shouldApplySuffix is false.
        val hasSessionCookie = token.contains("__Host-sessionid=")
        val apiSuffix = if (!request.shouldApplySuffix) "" else if (hasSessionCookie) "/json" else "/api/v1"
        val requestUrl = if (request.isAbsoluteUrl) request.url else "${baseUrl}${apiSuffix}${request.url}"

        // A null tokenOverride falls back to the snapshot token, so the same builder serves both
        // the first attempt and the retry.
        fun buildRequest(tokenOverride: String?): HttpRequestBuilder = HttpRequestBuilder().apply {
            url(requestUrl)
            method = when (request.method) {
                HTTPMethod.GET -> HttpMethod.Get
                HTTPMethod.POST -> HttpMethod.Post
                HTTPMethod.PATCH -> HttpMethod.Patch
                HTTPMethod.DELETE -> HttpMethod.Delete
                HTTPMethod.PUT -> HttpMethod.Put
            }
            header("User-Agent", "Workspace/android/1.0.6")
            if (StreamBindingsRequestData::class != EmptyRequestData::class) {
                // The data is flattened into a string map with kotlinx Properties. GET sends that
                // map as query parameters, JSON requests send a body, and every other method sends
                // a URL-encoded form.
                val encoded = Properties.encodeToStringMap(StreamBindingsRequestData.serializer(), request.data)
                if (request.method == HTTPMethod.GET) {
                    url {
                        encoded.forEach { (key, value) -> parameters.append(key, value) }
                    }
                } else if (request.isJson) {
                    contentType(ContentType.Application.Json)
                    // Pre-encoding with explicitNullsRequestJson writes null fields into the body.
                    // The other branch hands the object to the client's content negotiation
                    // instead.
                    if (request.encodeExplicitNulls) {
                        setBody(
                            TextContent(
                                explicitNullsRequestJson.encodeToString(StreamBindingsRequestData.serializer(), request.data),
                                ContentType.Application.Json
                            )
                        )
                    } else {
                        setBody(request.data)
                    }
                } else {
                    val formParametersBuilder = ParametersBuilder()
                    for ((key, value) in encoded) {
                        formParametersBuilder.append(key, value)
                    }
                    setBody(FormDataContent(formParametersBuilder.build()))
                }
            }
            // The bearer value is the refreshed token on the retry and the snapshot token
            // otherwise.
            if (request.requiresApiKey) {
                header("Authorization", "Bearer ${tokenOverride ?: token}")
            }
            // Extra headers are added last, after the built-in ones, so a repeated header name
            // gets an additional value.
            request.additionalHeaders.forEach { (key, value) ->
                header(key, value)
            }
        }

        try {
            val response = HttpStatement(buildRequest(null), client.client).execute()
            // Compares the URL the call actually ended on with the expected origin, and returns an
            // error without reading the body on a mismatch.
            if (!responseOriginMatchesExpected(response.call.request.url.toString(), request.expectedResponseOrigin)) {
                return ApiResult.Error(unexpectedResponseOriginError())
            }
            if (response.status.isSuccess()) {
                val ownerKey = credentialSnapshot.ownerKey
                // The owner is rechecked only when an API key was sent and the snapshot has an
                // owner key.
                if (request.requiresApiKey && ownerKey != null &&
                    !client.userViewModel.repo.isActiveCredentialOwner(ownerKey)
                ) {
                    return ApiResult.Error(accountChangedError())
                }
                // ignoreUnknownKeys lets the server add fields without breaking decoding.
                return parseBindings(client, request, Json { ignoreUnknownKeys = true }, response)
            }
            // Allows at most one refresh and one retry for each load; a refresh error is returned
            // unchanged.
            if (shouldAttemptTokenRefresh(response.status.value, request.requiresApiKey)) {
                val newToken = when (val refreshResult = client.refreshToken(credentialSnapshot, token)) {
                    is ApiResult.Success -> refreshResult.value
                    is ApiResult.Error -> return ApiResult.Error(refreshResult.error)
                }
                val retryResp = HttpStatement(buildRequest(newToken), client.client).execute()
                if (!responseOriginMatchesExpected(retryResp.call.request.url.toString(), request.expectedResponseOrigin)) {
                    return ApiResult.Error(unexpectedResponseOriginError())
                }
                if (retryResp.status.isSuccess()) {
                    // After the retry, the owner check runs whenever the snapshot has an owner
                    // key.
                    credentialSnapshot.ownerKey?.let { ownerKey ->
                        if (!client.userViewModel.repo.isActiveCredentialOwner(ownerKey))
                            return ApiResult.Error(accountChangedError())
                    }
                    return parseBindings(client, request, Json { ignoreUnknownKeys = true }, retryResp)
                } else if (retryResp.status.value == 401) {
                    credentialSnapshot.ownerKey?.let { ownerKey ->
                        client.userViewModel.removeActiveAccountIfOwnerAndWait(ownerKey)
                    }
                    return ApiResult.Error(ApiError("Authentication expired", "401", ApiErrorKind.UNAUTHORIZED, 401))
                } else {
                    // Any other retry status goes to httpApiError with the size-limited body text
                    // and the response headers.
                    return ApiResult.Error(
                        httpApiError(retryResp.status.value, retryResp.readTextWithLimit(), retryResp.headers)
                    )
                }
            }
            // This is the first response's failure when it does not qualify for a token refresh.
            return ApiResult.Error(
                httpApiError(response.status.value, response.readTextWithLimit(), response.headers)
            )
        } catch (e: CancellationException) {
            throw e
        } catch (_: ResponseBodyTooLargeException) {
            return ApiResult.Error(responseBodyTooLargeError())
        } catch (_: HttpRequestTimeoutException) {
            return ApiResult.Error(ApiError("Request timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (_: ConnectTimeoutException) {
            return ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (_: SocketTimeoutException) {
            return ApiResult.Error(ApiError("Connection timed out", "TIMEOUT", ApiErrorKind.TIMEOUT))
        } catch (_: SerializationException) {
            return ApiResult.Error(ApiError("Invalid server response", "MALFORMED_RESPONSE", ApiErrorKind.MALFORMED_RESPONSE))
        } catch (_: UnresolvedAddressException) {
            return ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (_: IOException) {
            return ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (_: FailToConnectException) {
            return ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (_: CertificateException) {
            return ApiResult.Error(ApiError("Network unavailable", "NETWORK", ApiErrorKind.NETWORK))
        } catch (_: Exception) {
            return ApiResult.Error(ApiError("Request failed", "REQUEST_FAILED", ApiErrorKind.UNKNOWN))
        }
    }

    /**
     * Reads the response body and turns it into a Success that carries the response metadata.
     */
    @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
    private suspend fun parseBindings(
        client: WorkspaceAPIClient,
        request: StreamBindingsRequest,
        json: Json,
        response: HttpResponse
    ): ApiResult<List<StreamBindingResponseData>, ApiError> {
        // A body over the limit throws ResponseBodyTooLargeException, which reaches the catch
        // chain in load because every call here happens inside its try.
        val text = response.readTextWithLimit()
        if (List::class != String::class) {
            // Decodes a JSON array of bindings. A malformed body throws SerializationException,
            // which load reports as MALFORMED_RESPONSE.
            val list = json.decodeFromString(ListSerializer(StreamBindingResponseData.serializer()), text)
            return ApiResult.Success(list, response.apiResponseMetadata())
        }
        // Plain-text results: the final request URL, the session cookie or the raw body
        val body = if (request.shouldReturnUrl) {
            response.call.request.url.toString()
        } else if (request.hasSessionCookie) {
            client.sessionCookieStore.getFullSessionCookie() ?: ""
        } else {
            text
        }
        return ApiResult.Success(body as List<StreamBindingResponseData>, response.apiResponseMetadata())
    }
}
