/*
 * Draws a round user avatar. It loads a remote image when the avatar URN resolves to an http(s)
 * address, and otherwise shows a coloured circle with the name's first letter.
 * resolveWorkspaceAvatarSource turns the URN into a URL and marks server-relative paths as needing
 * authentication. rememberWorkspaceAvatarImageRequest wraps that URL in an image request with a
 * bearer header and per-account cache keys, or yields null when the account, owner or token does
 * not fit. Avatar chooses between the image and the letter fallback by that null check.
 */
package ru.ixvomex.workspace.beta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import coil3.network.NetworkHeaders
import coil3.network.httpHeaders
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import java.net.URI
import ru.ixvomex.workspace.beta.data.UrnParser
import ru.ixvomex.workspace.beta.data.workspaceStorageKey
import ru.ixvomex.workspace.beta.localUserState

@Composable
fun Avatar(
    avatarUrn: String?,
    baseUrl: String,
    color: Int?,
    name: String,
    size: Int,
    hasPadding: Boolean,
    ownerAccountId: String? = null,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    onClick: (() -> Unit)? = null
) {
    val request = rememberWorkspaceAvatarImageRequest(avatarUrn, baseUrl, ownerAccountId)
    // Clicks are wired only when an image request exists, so the letter fallback is never
    // clickable even if onClick is given.
    val usableOnClick = onClick.takeIf { request != null }
    val avatarModifier = modifier
        .padding(end = if (hasPadding) 12.dp else 0.dp)
        .size(size.dp)
        .clip(CircleShape)
        .then(
            if (usableOnClick != null) {
                Modifier
                    .clickable(
                        role = Role.Button,
                        onClick = usableOnClick
                    )
                    .semantics(mergeDescendants = true) {
                        // When clickable, the description sits on this merged node, and the image
                        // below gets a null description so it is given on one node only.
                        contentDescription?.let { this.contentDescription = it }
                    }
            } else {
                Modifier
            }
        )

    if (request != null) {
        AsyncImage(
            model = request,
            contentDescription = contentDescription.takeIf { usableOnClick == null },
            modifier = avatarModifier,
            contentScale = ContentScale.Crop
        )
    } else {
        val fallbackBackground = try {
            // Full alpha is OR-ed into the colour, so 0x3366CC becomes 0xFF3366CC, and a null
            // colour becomes opaque black.
            Color(0xFF000000 or (color?.toLong() ?: 0L))
        } catch (_: IllegalArgumentException) {
            Color.Gray
        }
        Box(
            modifier = avatarModifier.background(fallbackBackground, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = name.firstOrNull()?.titlecase() ?: "",
                color = Color.White,
                fontSize = (size * 0.44f).sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

@Composable
fun rememberWorkspaceAvatarImageRequest(
    avatarUrn: String?,
    baseUrl: String,
    ownerAccountId: String? = null
): ImageRequest? {
    val userViewModel = localUserState.current
    val activeAccountId by userViewModel.activeAccountId.collectAsStateWithLifecycle()
    val token by userViewModel.accessToken.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The URL is resolved again only when the URN or base URL changes, while the request below is
    // rebuilt when the account, token, owner or context changes.
    val resolvedSource = remember(avatarUrn, baseUrl) {
        resolveWorkspaceAvatarSource(avatarUrn, baseUrl)
    }
    return remember(
        activeAccountId,
        resolvedSource,
        ownerAccountId,
        token,
        context
    ) {
        val source = resolvedSource
            ?: return@remember null
        // An authenticated source yields no request, and so the letter fallback, when there is no
        // active account, no token, or an owner that differs from the active account. A null owner
        // skips the owner check.
        if (
            source.requiresAuthentication &&
            (
                activeAccountId.isNullOrBlank() ||
                    ownerAccountId != null && ownerAccountId != activeAccountId ||
                    token.isNullOrBlank()
                )
        ) {
            null
        } else {
            ImageRequest.Builder(context)
                .data(source.url)
                .apply {
                    if (source.requiresAuthentication) {
                        httpHeaders(
                            NetworkHeaders.Builder()
                                .set("Authorization", "Bearer $token")
                                .build()
                        )
                        // Cache entries are scoped to the active account
                        val avatarCacheKey = workspaceStorageKey("${activeAccountId.orEmpty()}\u0000${source.url}")
                        memoryCacheKey(avatarCacheKey)
                        diskCacheKey(avatarCacheKey)
                    } else if (source.url.isBlank()) {
                        memoryCachePolicy(CachePolicy.DISABLED)
                        diskCachePolicy(CachePolicy.DISABLED)
                    }
                }
                .build()
        }
    }
}

fun resolveWorkspaceAvatarSource(
    avatarUrn: String?,
    baseUrl: String
): WorkspaceAvatarSource? {
    val parsedAvatar = UrnParser.parseUrl(
        urn = avatarUrn,
        baseUrl = baseUrl
    ) ?: return null
    val requiresAuthentication = parsedAvatar.startsWith("/")
    val resolvedUrl = if (requiresAuthentication) {
        // A blank base URL leaves nothing to join to, so resolution returns null.
        baseUrl.trim().trimEnd('/').takeIf(String::isNotBlank)?.plus(parsedAvatar)
    } else {
        parsedAvatar
    } ?: return null
    val parsedUrl = runCatching { URI(resolvedUrl) }.getOrNull() ?: return null
    if (!parsedUrl.scheme.equals("https", ignoreCase = true) &&
        !parsedUrl.scheme.equals("http", ignoreCase = true)
    ) {
        return null
    }
    if (parsedUrl.host.isNullOrBlank()) return null
    return WorkspaceAvatarSource(
        url = resolvedUrl,
        requiresAuthentication = requiresAuthentication
    )
}
