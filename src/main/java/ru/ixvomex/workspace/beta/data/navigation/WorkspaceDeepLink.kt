package ru.ixvomex.workspace.beta.data.navigation

import java.net.URI
import java.util.Locale
import ru.ixvomex.workspace.beta.data.WorkspaceAccount

/**
 * A parsed Workspace link: what it opens ([target]), in which organization (the project id,
 * [organizationId]) and on which server ([baseUrl]; null matches the organization on any server).
 */
data class WorkspaceDeepLink(
    val target: WorkspaceDeepLinkTarget,
    val organizationId: String,
    val baseUrl: String?,
) {
    /** True for an account of the link's organization on the link's server. */
    fun matches(account: WorkspaceAccount): Boolean =
        account.projectId == organizationId && (baseUrl == null || isSameServer(baseUrl, account.baseUrl))
}

/** One path segment of an id: letters, digits, '-' and '_' (UUIDs and project ids). */
private val ID_SEGMENT = Regex("[A-Za-z0-9_-]+")

/**
 * Parses a Workspace link. Its one form is an https URL on the workspace server itself:
 *
 * - `https://{server}/workspace/{organizationId}/streams/{streamUuid}` opens a stream,
 * - `https://{server}/workspace/{organizationId}/streams/{streamUuid}/topics/{topicUuid}` a topic,
 * - `https://{server}/workspace/{organizationId}/messages/{messageUuid}` a message.
 *
 * `{server}` is a host with an optional port, and `https://{server}` becomes [WorkspaceDeepLink.baseUrl];
 * `{organizationId}` is the project id. Ids are single path segments of letters, digits, '-' and
 * '_'. A trailing slash, a query and a fragment are ignored. Anything else (another scheme, no
 * host, another path, an empty or extra segment) gives null.
 */
fun parseWorkspaceDeepLink(uri: String): WorkspaceDeepLink? {
    val parsed = runCatching { URI(uri.trim()) }.getOrNull() ?: return null
    val host = parsed.host
    if (parsed.scheme?.lowercase(Locale.ROOT) != "https" || host.isNullOrEmpty() || parsed.rawUserInfo != null) {
        return null
    }
    val segments = parsed.rawPath.orEmpty().removePrefix("/").removeSuffix("/").split('/')
    if (segments.size < 4 || segments[0] != "workspace" || !segments.drop(1).all(ID_SEGMENT::matches)) {
        return null
    }
    val ids = segments.drop(2)
    val target = when {
        ids.size == 2 && ids[0] == "streams" -> WorkspaceDeepLinkTarget.Stream(ids[1])
        ids.size == 4 && ids[0] == "streams" && ids[2] == "topics" -> WorkspaceDeepLinkTarget.Topic(ids[1], ids[3])
        ids.size == 2 && ids[0] == "messages" -> WorkspaceDeepLinkTarget.Message(ids[1])
        else -> return null
    }
    val port = if (parsed.port == -1 || parsed.port == 443) "" else ":${parsed.port}"
    return WorkspaceDeepLink(
        target = target,
        organizationId = segments[1],
        baseUrl = "https://${host.lowercase(Locale.ROOT)}$port",
    )
}
