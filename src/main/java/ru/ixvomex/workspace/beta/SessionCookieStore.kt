package ru.ixvomex.workspace.beta

import io.ktor.client.statement.HttpResponse

/**
 * The web-session cookie that the server sets at sign-in (`__Host-sessionid`, with the
 * `__Host-csrftoken` that comes beside it), kept for this process as one Cookie header value.
 */
class SessionCookieStore {
    @Volatile
    private var fullSessionCookie: String? = null

    fun getFullSessionCookie(): String? = fullSessionCookie

    fun setFullSessionCookie(value: String) {
        fullSessionCookie = value
    }

    /** A session id without a CSRF token replaces the whole stored value. */
    fun setSessionId(id: String) {
        fullSessionCookie = "__Host-sessionid=$id"
    }

    fun capture(response: HttpResponse) {
        SessionCaptureSender(this).capture(response)
    }
}
