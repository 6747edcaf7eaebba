package ru.ixvomex.workspace.beta.modules.share

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import androidx.core.content.IntentCompat

/**
 * Reads what another app shares with ACTION_SEND (EXTRA_TEXT and one EXTRA_STREAM) or
 * ACTION_SEND_MULTIPLE (EXTRA_TEXT and a list in EXTRA_STREAM) into a request with [requestId].
 * Only content:// attachments are taken, each once: a file:// or other URI could name this app's
 * own files, so such attachments are left out and [IncomingShareRequest.validationError] says so.
 * Null for any other action and for a share that holds neither text nor attachments.
 */
internal fun incomingShareRequest(intent: Intent, requestId: String): IncomingShareRequest? {
    val streams: List<Uri> = when (intent.action) {
        Intent.ACTION_SEND ->
            listOfNotNull(IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java))
        Intent.ACTION_SEND_MULTIPLE ->
            IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty().filterNotNull()
        else -> return null
    }
    // SEND_MULTIPLE senders may pass one text per item; they are joined line by line.
    val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()
        ?: intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT)?.joinToString("\n").orEmpty()
    val attachments = streams.filter { it.scheme == ContentResolver.SCHEME_CONTENT }.distinct()
    if (text.isBlank() && streams.isEmpty()) {
        return null
    }
    return IncomingShareRequest(
        requestId = requestId,
        text = text,
        attachmentUris = attachments,
        declaredMimeType = intent.type,
        validationError = if (attachments.size < streams.distinct().size) {
            "Некоторые файлы нельзя отправить"
        } else {
            null
        },
    )
}
