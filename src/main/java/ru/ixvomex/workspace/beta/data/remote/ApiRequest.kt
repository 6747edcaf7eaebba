package ru.ixvomex.workspace.beta.data.remote

/**
 * One call to the workspace server: D is the body (query parameters for GET), R the decoded
 * success value and E the error type. The defaults fit the `/api/workspace/...` requests, whose
 * url is already the full path below the base URL.
 */
interface ApiRequest<D, R, E> {
    val method: HTTPMethod
    val url: String
    val data: D

    /** Sends `Authorization: Bearer <access token>` and refreshes the token once on a 401. */
    val requiresApiKey: Boolean get() = true

    /** Puts `/api/v1` (or `/json` for session-cookie credentials) between base URL and url. */
    val shouldApplySuffix: Boolean get() = false

    /** A JSON body; otherwise a form-urlencoded one. */
    val isJson: Boolean get() = true

    /** url is used as it is, without the base URL. */
    val isAbsoluteUrl: Boolean get() = false

    /** Null fields of the body are sent as explicit nulls. */
    val encodeExplicitNulls: Boolean get() = false

    val additionalHeaders: Map<String, String> get() = emptyMap()

    /** When set, the final response URL must have this origin. */
    val expectedResponseOrigin: String? get() = null

    /** A String result is the final response URL. */
    val shouldReturnUrl: Boolean get() = false

    /** A String result is the captured session cookie. */
    val hasSessionCookie: Boolean get() = false
}

enum class HTTPMethod {
    GET,
    POST,
    PATCH,
    DELETE,
    PUT,
}

sealed class ApiResult<out T, out E> {
    data class Success<T>(val value: T, val metadata: ApiResponseMetadata) : ApiResult<T, Nothing>()
    data class Error<E>(val error: E) : ApiResult<Nothing, E>()
}

/** What a successful response says besides its body: the status and the entity tag (ETag). */
data class ApiResponseMetadata(
    val statusCode: Int,
    val entityTag: String?,
)
