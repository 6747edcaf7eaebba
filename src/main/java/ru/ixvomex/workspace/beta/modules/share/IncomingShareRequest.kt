/*
 * Incoming request holding text, attachment URIs, an optional MIME type and an optional error.
 */
package ru.ixvomex.workspace.beta.modules.share

import android.net.Uri

data class IncomingShareRequest(
    val requestId: String,
    val text: String,
    val attachmentUris: List<Uri>,
    val declaredMimeType: String?,
    val validationError: String? = null,
) {
    /**
     * Whitespace-only text with no URIs gives false; validationError plays no part.
     */
    val hasContent: Boolean
        get() = text.isNotBlank() || attachmentUris.isNotEmpty()
}
