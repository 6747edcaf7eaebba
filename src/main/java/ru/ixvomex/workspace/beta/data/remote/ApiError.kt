/*
 * Turns request failures into ApiError values. Fixed helpers build the errors for a changed
 * account, an oversized body and an unexpected response origin. httpApiError maps a non-2xx status
 * and an optional JSON body. shouldBackoffRefresh picks the kinds after which a token refresh
 * waits.
 */
package ru.ixvomex.workspace.beta.data.remote

import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

enum class ApiErrorKind {
    VALIDATION,
    UNAUTHORIZED,
    FORBIDDEN,
    NOT_FOUND,
    CONFLICT,
    RATE_LIMITED,
    SERVER,
    TIMEOUT,
    NETWORK,
    MALFORMED_RESPONSE,
    ACCOUNT_CHANGED,
    UNKNOWN,
}

/**
 * code is the server's code or the status digits; httpStatusCode stays null for errors with no
 * HTTP answer, as in the helpers below.
 */
data class ApiError(
    val message: String?,
    val code: String,
    val kind: ApiErrorKind,
    val httpStatusCode: Int? = null,
)

fun accountChangedError(): ApiError = ApiError(
    message = "The active account changed",
    code = "ACCOUNT_CHANGED",
    kind = ApiErrorKind.ACCOUNT_CHANGED,
)

fun responseBodyTooLargeError(): ApiError = ApiError(
    message = "Server response is too large",
    code = "RESPONSE_TOO_LARGE",
    kind = ApiErrorKind.MALFORMED_RESPONSE,
)

/**
 * Its kind is NETWORK, so shouldBackoffRefresh treats an answer from the wrong address like a lost
 * connection.
 */
fun unexpectedResponseOriginError(): ApiError = ApiError(
    message = "Server response came from an unexpected address",
    code = "UNEXPECTED_ORIGIN",
    kind = ApiErrorKind.NETWORK,
)

private val errorBodyJson = Json { ignoreUnknownKeys = true }

/**
 * The error for a non-2xx answer: its kind from the status, and code and message from a JSON body
 * `{"code": ..., "message": ...}` when the server sent one.
 */
fun httpApiError(statusCode: Int, errorBody: String, headers: Headers): ApiError {
    // Example: 412 gives CONFLICT, 503 gives SERVER, and 302 gives UNKNOWN.
    val kind = when (statusCode) {
        400, 422 -> ApiErrorKind.VALIDATION
        401 -> ApiErrorKind.UNAUTHORIZED
        403 -> ApiErrorKind.FORBIDDEN
        404 -> ApiErrorKind.NOT_FOUND
        409, 412 -> ApiErrorKind.CONFLICT
        429 -> ApiErrorKind.RATE_LIMITED
        in 500..599 -> ApiErrorKind.SERVER
        else -> ApiErrorKind.UNKNOWN
    }
    // A missing or unparsable Content-Type counts as not JSON.
    val isJson = headers[HttpHeaders.ContentType]
        ?.let { runCatching { ContentType.parse(it).match(ContentType.Application.Json) }.getOrNull() } == true
    val body = if (isJson) {
        // A parse failure or a JSON value that is not an object gives null. For example, a 503
        // with an HTML body gets the message "Server error 503" and the code "503".
        runCatching { errorBodyJson.parseToJsonElement(errorBody) as? JsonObject }.getOrNull()
    } else {
        null
    }
    return ApiError(
        message = body?.get("message")?.jsonPrimitive?.contentOrNull ?: "Server error $statusCode",
        code = body?.get("code")?.jsonPrimitive?.contentOrNull ?: statusCode.toString(),
        kind = kind,
        httpStatusCode = statusCode,
    )
}

/** Errors after which a token refresh waits before it is tried again: the server may recover. */
fun ApiError.shouldBackoffRefresh(): Boolean = when (kind) {
    // Every other kind, including UNAUTHORIZED and VALIDATION, gives false.
    ApiErrorKind.NETWORK, ApiErrorKind.TIMEOUT, ApiErrorKind.SERVER, ApiErrorKind.RATE_LIMITED -> true
    else -> false
}
