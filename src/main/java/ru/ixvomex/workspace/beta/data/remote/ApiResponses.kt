package ru.ixvomex.workspace.beta.data.remote

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.URLBuilder
import io.ktor.http.charset
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.utils.io.readAvailable
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.Json

/** The largest response body that is read: 4 MiB. */
const val MAX_RESPONSE_BODY_BYTES: Long = 4L * 1024 * 1024

/** How long a token refresh waits after its 1st, 2nd, 3rd and later failures. */
val DEFAULT_REFRESH_RETRY_DELAYS_MILLIS: LongArray = longArrayOf(1_000L, 5_000L, 15_000L, 60_000L)

/** For request bodies whose null fields must be sent as explicit nulls. */
val explicitNullsRequestJson: Json = Json { explicitNulls = true }

/**
 * The body as text, in the charset the response names (UTF-8 otherwise).
 * @throws ResponseBodyTooLargeException past [MAX_RESPONSE_BODY_BYTES]
 */
suspend fun HttpResponse.readTextWithLimit(): String {
    val declared = contentLength()
    if (declared != null && declared > MAX_RESPONSE_BODY_BYTES) throw ResponseBodyTooLargeException()
    val channel = bodyAsChannel()
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = channel.readAvailable(buffer, 0, buffer.size)
        if (read == -1) break
        if (out.size() + read > MAX_RESPONSE_BODY_BYTES) throw ResponseBodyTooLargeException()
        out.write(buffer, 0, read)
    }
    return String(out.toByteArray(), contentType()?.charset() ?: Charsets.UTF_8)
}

fun HttpResponse.apiResponseMetadata(): ApiResponseMetadata = ApiResponseMetadata(
    statusCode = status.value,
    entityTag = headers[HttpHeaders.ETag],
)

/** No expected owner accepts any owner. */
fun requestOwnerMatches(ownerKey: String?, expectedOwnerKey: String?): Boolean =
    expectedOwnerKey == null || ownerKey == expectedOwnerKey

/** The final URL must have the scheme, host and port of expectedOrigin; no expectation accepts any. */
fun responseOriginMatchesExpected(finalUrl: String, expectedOrigin: String?): Boolean {
    if (expectedOrigin == null) return true
    val actual = runCatching { URLBuilder(finalUrl).build() }.getOrNull() ?: return false
    val expected = runCatching { URLBuilder(expectedOrigin).build() }.getOrNull() ?: return false
    return actual.protocol == expected.protocol &&
        actual.host.equals(expected.host, ignoreCase = true) &&
        actual.port == expected.port
}

/** Only a 401 on a request that sent the access token is worth a token refresh. */
fun shouldAttemptTokenRefresh(statusCode: Int, requiresApiKey: Boolean): Boolean =
    requiresApiKey && statusCode == 401
