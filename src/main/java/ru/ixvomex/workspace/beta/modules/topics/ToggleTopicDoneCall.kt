/*
 * Toggles the done state of one topic on the workspace server and turns every outcome into an
 * ApiResult. invoke takes one credential snapshot, rejects a changed account or missing server,
 * builds the target URL and hands off to perform. perform sends through sendRequest, checks the
 * response origin and account owner, and on a status that passes the refresh check it refreshes
 * the token and retries exactly once. successResult decodes the body, and invoke maps the
 * exceptions thrown during that exchange to typed errors while rethrowing cancellation.
 */
package ru.ixvomex.workspace.beta.modules.topics

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.engine.cio.FailToConnectException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.channels.UnresolvedAddressException
import java.security.cert.CertificateException
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import ru.ixvomex.workspace.beta.data.ActiveCredentialSnapshot
import ru.ixvomex.workspace.beta.data.remote.ApiError
import ru.ixvomex.workspace.beta.data.remote.ApiErrorKind
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.HTTPMethod
import ru.ixvomex.workspace.beta.data.remote.ResponseBodyTooLargeException
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.accountChangedError
import ru.ixvomex.workspace.beta.data.remote.apiResponseMetadata
import ru.ixvomex.workspace.beta.data.remote.dto.ToggleTopicDoneRequest
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.httpApiError
import ru.ixvomex.workspace.beta.data.remote.readTextWithLimit
import ru.ixvomex.workspace.beta.data.remote.requestOwnerMatches
import ru.ixvomex.workspace.beta.data.remote.responseBodyTooLargeError
import ru.ixvomex.workspace.beta.data.remote.responseOriginMatchesExpected
import ru.ixvomex.workspace.beta.data.remote.shouldAttemptTokenRefresh
import ru.ixvomex.workspace.beta.data.remote.unexpectedResponseOriginError

/**
 * Holds the view model whose client is used and the topic whose uuid is sent; each invoke is an
 * independent request.
 */
internal class ToggleTopicDoneCall(
  private val model: TopicsViewModel,
  private val topic: TopicsResponseData
) {
  suspend operator fun invoke(): ApiResult<TopicsResponseData, ApiError> {
    val client = model.client
    val request = ToggleTopicDoneRequest(topic.uuid)
    val repo = client.userViewModel.repo
    // A single snapshot is read so the owner key, base URL and token stay consistent across the
    // first request, the refresh and the retry.
    val credentialSnapshot = repo.activeCredentialSnapshot()
    // When the snapshot's owner key fails the owner check, the account-changed error is returned
    // before any network work.
    if (!requestOwnerMatches(credentialSnapshot.ownerKey, null)) {
      return ApiResult.Error(accountChangedError())
    }
    val baseUrl = credentialSnapshot.baseUrl
    // Absolute request URLs need no server; a relative one with a null or blank base URL fails
    // here as a validation error.
    if (!request.isAbsoluteUrl && baseUrl.isNullOrBlank()) {
      return ApiResult.Error(
        ApiError(
          message = "Workspace server is not selected",
          code = "MISSING_BASE_URL",
          kind = ApiErrorKind.VALIDATION
        )
      )
    }
    // A missing token becomes an empty string, which never contains the session marker and so
    // selects the API suffix.
    val token = credentialSnapshot.accessToken.orEmpty()
    val isSessionAuth = token.contains("__Host-sessionid=")
    // With base URL B and request url "/x", a token containing the session cookie gives "B/json/x"
    // and any other token gives "B/api/v1/x"; without the suffix flag it is "B/x".
    val suffix = if (request.shouldApplySuffix) {
      if (isSessionAuth) "/json" else "/api/v1"
    } else {
      ""
    }
    val targetUrl = if (request.isAbsoluteUrl) {
      request.url
    } else {
      "$baseUrl$suffix${request.url}"
    }

    // Only the network exchange is mapped to error results; failures above propagate.
    return try {
      perform(client, request, credentialSnapshot, token, targetUrl)
    } catch (cancelled: CancellationException) {
      // Cancellation is rethrown so coroutine cancellation propagates instead of becoming an error
      // result; it must stay ahead of the Exception catch.
      throw cancelled
    } catch (tooLarge: ResponseBodyTooLargeException) {
      // Raised when a body read through readTextWithLimit exceeds its limit.
      ApiResult.Error(responseBodyTooLargeError())
    } catch (timeout: HttpRequestTimeoutException) {
      ApiResult.Error(
        ApiError(
          message = "Request timed out",
          code = "TIMEOUT",
          kind = ApiErrorKind.TIMEOUT
        )
      )
    } catch (timeout: ConnectTimeoutException) {
      ApiResult.Error(
        ApiError(
          message = "Connection timed out",
          code = "TIMEOUT",
          kind = ApiErrorKind.TIMEOUT
        )
      )
    } catch (timeout: SocketTimeoutException) {
      ApiResult.Error(
        ApiError(
          message = "Connection timed out",
          code = "TIMEOUT",
          kind = ApiErrorKind.TIMEOUT
        )
      )
    } catch (error: SerializationException) {
      // Raised by decodeFromString in successResult when the body does not fit TopicsResponseData.
      ApiResult.Error(
        ApiError(
          message = "Invalid server response",
          code = "MALFORMED_RESPONSE",
          kind = ApiErrorKind.MALFORMED_RESPONSE
        )
      )
    } catch (error: UnresolvedAddressException) {
      ApiResult.Error(
        ApiError(
          message = "Network unavailable",
          code = "NETWORK",
          kind = ApiErrorKind.NETWORK
        )
      )
    } catch (error: java.io.IOException) {
      // SocketTimeoutException is an IOException, so its catch must stay above this one to keep
      // its TIMEOUT kind.
      ApiResult.Error(
        ApiError(
          message = "Network unavailable",
          code = "NETWORK",
          kind = ApiErrorKind.NETWORK
        )
      )
    } catch (error: io.ktor.client.engine.cio.FailToConnectException) {
      ApiResult.Error(
        ApiError(
          message = "Network unavailable",
          code = "NETWORK",
          kind = ApiErrorKind.NETWORK
        )
      )
    } catch (error: CertificateException) {
      ApiResult.Error(
        ApiError(
          message = "Network unavailable",
          code = "NETWORK",
          kind = ApiErrorKind.NETWORK
        )
      )
    } catch (unknown: Exception) {
      // Any other Exception becomes an UNKNOWN error, so callers get a result rather than an
      // exception for the exchange.
      ApiResult.Error(ApiError(message = "Request failed", code = "REQUEST_FAILED", kind = ApiErrorKind.UNKNOWN))
    }
  }

  private suspend fun perform(
    client: WorkspaceAPIClient,
    request: ToggleTopicDoneRequest,
    credentialSnapshot: ActiveCredentialSnapshot,
    token: String,
    targetUrl: String
  ): ApiResult<TopicsResponseData, ApiError> {
    val firstResponse = sendRequest(client, request, targetUrl, token)
    // The URL of the request that produced the response is compared to the expected origin; on a
    // mismatch the body is never read.
    if (!responseOriginMatchesExpected(firstResponse.call.request.url.toString(), request.expectedResponseOrigin)) {
      return ApiResult.Error(unexpectedResponseOriginError())
    }
    // Extra fields in the response are ignored rather than failing decoding.
    val json = Json { ignoreUnknownKeys = true }
    if (firstResponse.status.isSuccess()) {
      val ownerKey = credentialSnapshot.ownerKey
      // On success the owner is re-checked only when the key was sent and the snapshot had an
      // owner, so a result is not delivered for an account that changed mid-request.
      if (request.requiresApiKey && ownerKey != null && !client.userViewModel.repo.isActiveCredentialOwner(ownerKey)) {
        return ApiResult.Error(accountChangedError())
      }
      return successResult(firstResponse, json)
    }
    if (!shouldAttemptTokenRefresh(firstResponse.status.value, request.requiresApiKey)) {
      // Statuses that do not qualify for a refresh are returned as an HTTP error built from the
      // size-limited body and headers.
      return ApiResult.Error(httpApiError(firstResponse.status.value, firstResponse.readTextWithLimit(), firstResponse.headers))
    }

    // A failed refresh returns its own error and no retry is sent.
    val refreshedToken = when (val refreshResult = client.refreshToken(credentialSnapshot, token)) {
      is ApiResult.Success -> refreshResult.value
      is ApiResult.Error -> return ApiResult.Error(refreshResult.error)
    }

    val retriedResponse = sendRequest(client, request, targetUrl, refreshedToken)
    if (!responseOriginMatchesExpected(retriedResponse.call.request.url.toString(), request.expectedResponseOrigin)) {
      return ApiResult.Error(unexpectedResponseOriginError())
    }
    if (retriedResponse.status.isSuccess()) {
      val ownerKey = credentialSnapshot.ownerKey
      // After a refresh the owner check no longer depends on requiresApiKey; any non-null owner
      // key is verified.
      if (ownerKey != null && !client.userViewModel.repo.isActiveCredentialOwner(ownerKey)) {
        return ApiResult.Error(accountChangedError())
      }
      return successResult(retriedResponse, json)
    }
    // A 401 even after a fresh token removes the snapshot's account, waiting for that to finish,
    // and reports UNAUTHORIZED.
    if (retriedResponse.status.value == 401) {
      val ownerKey = credentialSnapshot.ownerKey
      if (ownerKey != null) {
        client.userViewModel.removeActiveAccountIfOwnerAndWait(ownerKey)
      }
      return ApiResult.Error(
        ApiError(
          message = "Authentication expired",
          code = "401",
          kind = ApiErrorKind.UNAUTHORIZED,
          httpStatusCode = 401
        )
      )
    }
    return ApiResult.Error(httpApiError(retriedResponse.status.value, retriedResponse.readTextWithLimit(), retriedResponse.headers))
  }

  private suspend fun successResult(
    response: HttpResponse,
    json: Json
  ): ApiResult<TopicsResponseData, ApiError> {
    // The limited read can throw the too-large exception, which invoke maps to its error.
    val bodyText = response.readTextWithLimit()
    val payload = json.decodeFromString<TopicsResponseData>(bodyText)
    return ApiResult.Success(payload, response.apiResponseMetadata())
  }

  private suspend fun sendRequest(
    client: WorkspaceAPIClient,
    request: ToggleTopicDoneRequest,
    targetUrl: String,
    token: String
  ): HttpResponse {
    val builder = HttpRequestBuilder().apply {
      url(targetUrl)
      // The when covers every HTTPMethod value, so adding a value forces this mapping to be
      // updated.
      method = when (request.method) {
        HTTPMethod.GET -> HttpMethod.Get
        HTTPMethod.POST -> HttpMethod.Post
        HTTPMethod.PATCH -> HttpMethod.Patch
        HTTPMethod.DELETE -> HttpMethod.Delete
        HTTPMethod.PUT -> HttpMethod.Put
      }
      header(HttpHeaders.UserAgent, "Workspace/android/1.0.6")
      if (request.requiresApiKey) {
        // An empty token still produces the header, as "Bearer " with nothing after it.
        header(HttpHeaders.Authorization, "Bearer $token")
      }
      // Extra headers are appended after the defaults; Ktor's header call adds a value rather than
      // replacing an existing one.
      request.additionalHeaders.forEach { (key, value) ->
        header(key, value)
      }
    }
    // Runs on the shared client's HttpClient and returns the response for the caller to inspect.
    return HttpStatement(builder, client.client).execute()
  }
}
