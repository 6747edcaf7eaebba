/*
 * Sends one ApiRequest for the active account and turns the outcome into an ApiResult.
 * performRequest takes one credential snapshot, builds the URL from the base URL, an optional API
 * prefix and the request's url, and passes it to buildAndExecuteRequest, which maps the method,
 * body, bearer header and extra headers onto a Ktor request. A response is first checked against
 * the expected origin. A success is kept only while the same account is still active, and it is
 * read within MAX_RESPONSE_BODY_BYTES. A 401 on a request that sent the token leads to one token
 * refresh and one retry. Every thrown failure except cancellation becomes an ApiError.
 */
package ru.ixvomex.workspace.beta.data.remote

import io.ktor.client.HttpClient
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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.properties.Properties
import kotlinx.serialization.properties.encodeToStringMap


/**
 * Reified so that TRequest can be compared with EmptyRequestData and request.data can be
 * serialized without a serializer being passed in. token is sent only when requiresApiKey is set.
 */
internal suspend inline fun <reified TRequest : Any> HttpClient.buildAndExecuteRequest(
    request: ApiRequest<TRequest, *, ApiError>,
    urlString: String,
    token: String
): HttpResponse {
    val builder = HttpRequestBuilder().apply {
        url(urlString)
        method = when (request.method) {
            HTTPMethod.GET -> HttpMethod.Get
            HTTPMethod.POST -> HttpMethod.Post
            HTTPMethod.PATCH -> HttpMethod.Patch
            HTTPMethod.DELETE -> HttpMethod.Delete
            HTTPMethod.PUT -> HttpMethod.Put
        }
        header("User-Agent", "Workspace/android/1.0.6")
        // Requests without payload carry no body and no query parameters
        if (TRequest::class != EmptyRequestData::class) {
            // Flattens the data into string pairs with kotlinx Properties. GET puts them in the
            // query, and a non-JSON request sends them as a form body; a JSON body does not use
            // them.
            val fields = Properties.encodeToStringMap(request.data)
            if (request.method == HTTPMethod.GET) {
                url {
                    fields.forEach { (key, value) -> parameters.append(key, value) }
                }
            } else if (request.isJson) {
                contentType(ContentType.Application.Json)
                // Explicit nulls need the text encoded here with explicitNullsRequestJson. setBody
                // below leaves the encoding to the client's own content negotiation.
                if (request.encodeExplicitNulls) {
                    setBody(
                        TextContent(
                            explicitNullsRequestJson.encodeToString(request.data),
                            ContentType.Application.Json
                        )
                    )
                } else {
                    setBody(request.data)
                }
            } else {
                setBody(
                    FormDataContent(
                        Parameters.build {
                            fields.forEach { (key, value) -> append(key, value) }
                        }
                    )
                )
            }
        }
        if (request.requiresApiKey) {
            header("Authorization", "Bearer $token")
        }
        // Applied last, so an additional header is added after User-Agent and Authorization, not
        // in place of them.
        request.additionalHeaders.forEach { (key, value) -> header(key, value) }
    }
    return HttpStatement(builder, this).execute()
}

internal suspend inline fun <reified TRequest : Any, reified TResponse : Any> WorkspaceAPIClient.performRequest(
    request: ApiRequest<TRequest, TResponse, ApiError>
): ApiResult<TResponse, ApiError> {
    // One snapshot serves the whole call: its owner key, base URL and token are reused for the
    // retry and for every ownership check below.
    val snapshot = userViewModel.repo.activeCredentialSnapshot()
    if (!requestOwnerMatches(snapshot.ownerKey, null)) {
        return ApiResult.Error(accountChangedError())
    }

    val baseUrl = snapshot.baseUrl
    val requiresBaseUrl = !request.isAbsoluteUrl
    if (requiresBaseUrl && baseUrl.isNullOrBlank()) {
        return ApiResult.Error(
            ApiError(
                message = "Workspace server is not selected",
                code = "MISSING_BASE_URL",
                kind = ApiErrorKind.VALIDATION
            )
        )
    }

    val accessToken = snapshot.accessToken.orEmpty()
    // Session-cookie credentials are told apart only by this marker inside the stored token
    // string.
    val hasSessionCookie = accessToken.contains("__Host-sessionid=")

    // Session-cookie credentials use the /json prefix instead of /api/v1
    val apiSuffix = if (request.shouldApplySuffix) {
        if (hasSessionCookie) "/json" else "/api/v1"
    } else ""

    val url = if (request.isAbsoluteUrl) {
        request.url
    } else {
        "$baseUrl$apiSuffix${request.url}"
    }

    return try {
        val response = client.buildAndExecuteRequest(request, url, accessToken)

        // The final request URL is checked, so a redirect to another scheme, host or port fails
        // here before the body is read.
        if (!responseOriginMatchesExpected(response.call.request.url.toString(), request.expectedResponseOrigin)) {
            return ApiResult.Error(unexpectedResponseOriginError())
        }

        if (response.status.isSuccess()) {
            val ownerKey = snapshot.ownerKey
            // If another account became active while the request was in flight, the result is
            // dropped as accountChangedError rather than handed to the wrong account.
            if (request.requiresApiKey && ownerKey != null && !userViewModel.repo.isActiveCredentialOwner(ownerKey)) {
                return ApiResult.Error(accountChangedError())
            }
            val json = Json { ignoreUnknownKeys = true }

            // The body is read, and its size limit applied, even when the String result is the URL
            // or the session cookie and the text is not used.
            val bodyText = response.readTextWithLimit()
            val successData: TResponse = when (TResponse::class) {
                // A String result is, in order of precedence, the final URL, the stored session
                // cookie (an empty string when there is none), or the raw body text. Any other
                // type is decoded as JSON, with unknown keys ignored.
                String::class -> when {
                    request.shouldReturnUrl -> response.call.request.url.toString()
                    else -> if (request.hasSessionCookie) {
                        sessionCookieStore.getFullSessionCookie().orEmpty()
                    } else {
                        bodyText
                    }
                } as TResponse
                else -> json.decodeFromString<TResponse>(bodyText)
            }
            return ApiResult.Success(successData, response.apiResponseMetadata())
        }

        if (shouldAttemptTokenRefresh(response.status.value, request.requiresApiKey)) {
            // refreshToken gets the snapshot and the token that drew the 401. Any refresh error is
            // returned as it is, and no retry is made.
            val newToken = when (
                val refreshResult = refreshToken(
                    snapshot = snapshot,
                    expectedToken = accessToken
                )
            ) {
                is ApiResult.Success -> refreshResult.value
                is ApiResult.Error -> return ApiResult.Error(refreshResult.error)
            }

            // Retry once with the refreshed token
            val retryResponse = client.buildAndExecuteRequest(request, url, newToken)

            if (!responseOriginMatchesExpected(retryResponse.call.request.url.toString(), request.expectedResponseOrigin)) {
                return ApiResult.Error(unexpectedResponseOriginError())
            }

            if (retryResponse.status.isSuccess()) {
                val ownerKey = snapshot.ownerKey
                // No requiresApiKey test is needed here, because a refresh only happens for
                // requests that send the token.
                if (ownerKey != null && !userViewModel.repo.isActiveCredentialOwner(ownerKey)) {
                    return ApiResult.Error(accountChangedError())
                }
                val json = Json { ignoreUnknownKeys = true }
                val bodyText = retryResponse.readTextWithLimit()
                val successData: TResponse = when (TResponse::class) {
                    String::class -> when {
                        request.shouldReturnUrl -> retryResponse.call.request.url.toString()
                        else -> if (request.hasSessionCookie) {
                            sessionCookieStore.getFullSessionCookie().orEmpty()
                        } else {
                            bodyText
                        }
                    } as TResponse
                    else -> json.decodeFromString<TResponse>(bodyText)
                }
                return ApiResult.Success(successData, retryResponse.apiResponseMetadata())
            } else {
                // A second 401 after a fresh token passes the snapshot's owner key to
                // removeActiveAccountIfOwnerAndWait before UNAUTHORIZED is reported.
                if (retryResponse.status.value == 401) {
                    snapshot.ownerKey?.let { userViewModel.removeActiveAccountIfOwnerAndWait(it) }
                    return ApiResult.Error(
                        ApiError(
                            message = "Authentication expired",
                            code = "401",
                            kind = ApiErrorKind.UNAUTHORIZED,
                            httpStatusCode = 401
                        )
                    )
                }
                // The error body is read under the same limit. A larger one throws and ends up as
                // responseBodyTooLargeError.
                return ApiResult.Error(
                    httpApiError(
                        statusCode = retryResponse.status.value,
                        errorBody = retryResponse.readTextWithLimit(),
                        headers = retryResponse.headers
                    )
                )
            }
        } else {
            return ApiResult.Error(
                httpApiError(
                    statusCode = response.status.value,
                    errorBody = response.readTextWithLimit(),
                    headers = response.headers
                )
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that it reaches the coroutine and is not caught below as
        // REQUEST_FAILED.
        throw e
    } catch (_: ResponseBodyTooLargeException) {
        ApiResult.Error(responseBodyTooLargeError())
    } catch (_: HttpRequestTimeoutException) {
        // Only the Ktor request timeout says "Request timed out". The connect and socket timeouts
        // below say "Connection timed out", and all three share code TIMEOUT.
        ApiResult.Error(
            ApiError(
                message = "Request timed out",
                code = "TIMEOUT",
                kind = ApiErrorKind.TIMEOUT
            )
        )
    } catch (_: ConnectTimeoutException) {
        ApiResult.Error(
            ApiError(
                message = "Connection timed out",
                code = "TIMEOUT",
                kind = ApiErrorKind.TIMEOUT
            )
        )
    } catch (_: SocketTimeoutException) {
        ApiResult.Error(
            ApiError(
                message = "Connection timed out",
                code = "TIMEOUT",
                kind = ApiErrorKind.TIMEOUT
            )
        )
    } catch (_: SerializationException) {
        // This covers request encoding as well as response decoding, since both throw
        // SerializationException.
        ApiResult.Error(
            ApiError(
                message = "Invalid server response",
                code = "MALFORMED_RESPONSE",
                kind = ApiErrorKind.MALFORMED_RESPONSE
            )
        )
    } catch (_: UnresolvedAddressException) {
        ApiResult.Error(
            ApiError(
                message = "Network unavailable",
                code = "NETWORK",
                kind = ApiErrorKind.NETWORK
            )
        )
    } catch (_: IOException) {
        // Any other IOException, including a dropped connection while the body is read, is
        // reported as NETWORK.
        ApiResult.Error(
            ApiError(
                message = "Network unavailable",
                code = "NETWORK",
                kind = ApiErrorKind.NETWORK
            )
        )
    } catch (_: FailToConnectException) {
        ApiResult.Error(
            ApiError(
                message = "Network unavailable",
                code = "NETWORK",
                kind = ApiErrorKind.NETWORK
            )
        )
    } catch (_: CertificateException) {
        ApiResult.Error(
            ApiError(
                message = "Network unavailable",
                code = "NETWORK",
                kind = ApiErrorKind.NETWORK
            )
        )
    } catch (_: Exception) {
        // Anything not matched above, such as a cast or state error, becomes UNKNOWN with code
        // REQUEST_FAILED.
        ApiResult.Error(
            ApiError(
                message = "Request failed",
                code = "REQUEST_FAILED",
                kind = ApiErrorKind.UNKNOWN
            )
        )
    }
}
