package ru.ixvomex.workspace.beta.data.navigation

import java.net.URI
import java.util.Locale

/**
 * A server base URL in one spelling: lower-case scheme and host, no default port, the path
 * without trailing slashes, no query or fragment; "https://Chat.Example.org:443/ws/" gives
 * "https://chat.example.org/ws". Null when the text is no http(s) URL with a host.
 */
internal fun normalizedServerUrl(url: String): String? {
    val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return null
    val scheme = uri.scheme?.lowercase(Locale.ROOT)
    val host = uri.host?.lowercase(Locale.ROOT)
    if ((scheme != "https" && scheme != "http") || host.isNullOrEmpty() || uri.rawUserInfo != null) {
        return null
    }
    val defaultPort = if (scheme == "https") 443 else 80
    val port = if (uri.port == -1 || uri.port == defaultPort) "" else ":${uri.port}"
    return "$scheme://$host$port${uri.rawPath.orEmpty().trimEnd('/')}"
}

/** True when both URLs name the same server; false when either is no server URL. */
internal fun isSameServer(first: String, second: String): Boolean {
    val normalized = normalizedServerUrl(first) ?: return false
    return normalized == normalizedServerUrl(second)
}
