package ru.ixvomex.workspace.beta

import io.ktor.client.call.HttpClientCall
import io.ktor.client.plugins.api.Send
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders

/**
 * Captures the session cookie issued in a response and stores it. When the CSRF token
 * arrives alongside it, both are stored together as a single cookie header value.
 */
class SessionCaptureSender(private val sessionCookieStore: SessionCookieStore) {
    suspend operator fun invoke(sender: Send.Sender, builder: HttpRequestBuilder): HttpClientCall {
        val call = sender.proceed(builder)
        capture(call.response)
        return call
    }

    /**
     * Stores the session cookie that the response sets, if any.
     */
    fun capture(response: HttpResponse) {
        val setCookies = response.headers.getAll(HttpHeaders.SetCookie).orEmpty()
        // Only the first Set-Cookie with a non-blank value counts; later duplicates are ignored.
        val sessionId = setCookies.firstNotNullOfOrNull { sessionIdOf(it) }
        val csrfToken = setCookies.firstNotNullOfOrNull { csrfTokenOf(it) }
        // Store both cookies together when both arrive, otherwise store the session id alone.
        when {
            sessionId != null && csrfToken != null ->
                sessionCookieStore.setFullSessionCookie("__Host-sessionid=$sessionId; __Host-csrftoken=$csrfToken")
            // A CSRF token that arrives without a session id is not stored.
            sessionId != null -> sessionCookieStore.setSessionId(sessionId)
        }
    }

    /**
     * Reads only the name=value pair before the first ';', so "__Host-sessionid=abc; Path=/" gives
     * "abc"; a blank value gives null.
     */
    private fun sessionIdOf(cookie: String): String? {
        val pair = cookie.substringBefore(';')
        return pair.takeIf { it.startsWith("__Host-sessionid=") }
            ?.substringAfter('=')
            ?.takeIf { it.isNotBlank() }
    }

    private fun csrfTokenOf(cookie: String): String? {
        val pair = cookie.substringBefore(';')
        return pair.takeIf { it.startsWith("__Host-csrftoken=") }
            ?.substringAfter('=')
            ?.takeIf { it.isNotBlank() }
    }
}
