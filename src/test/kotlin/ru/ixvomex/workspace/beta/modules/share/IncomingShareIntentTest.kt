/*
 * Checks how incomingShareRequest turns a share intent and a request id into an
 * IncomingShareRequest. Text sharing gives a request with no attachments, several streams become
 * attachment URIs with file: URIs dropped, and an intent with no usable text or files gives null.
 */
package ru.ixvomex.workspace.beta.modules.share

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IncomingShareIntentTest {
    @Test
    fun sharedTextBecomesARequestWithoutAttachments() {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this")

        // The request keeps the given id, the text, an empty attachment list and the intent's MIME
        // type.
        assertEquals(
            IncomingShareRequest("share-1", "Look at this", emptyList(), "text/plain"),
            incomingShareRequest(intent, "share-1"),
        )
    }

    @Test
    fun twoSharedFilesBecomeAttachmentsAndFileUrisAreLeftOut() {
        val photo = Uri.parse("content://media/external/images/1")
        val report = Uri.parse("content://downloads/report.pdf")
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo, report))
        // The Intent copy keeps the action and type, and its EXTRA_STREAM list is replaced with
        // the photo and a file: URI.
        val withFileUri = Intent(intent).putParcelableArrayListExtra(
            Intent.EXTRA_STREAM, arrayListOf(photo, Uri.parse("file:///data/data/app/secret")),
        )

        // With no EXTRA_TEXT the text is empty rather than null.
        assertEquals(IncomingShareRequest("share-2", "", listOf(photo, report), "*/*"), incomingShareRequest(intent, "share-2"))
        // A file: URI does not refuse the whole request. It is left out, and the request carries a
        // validation error instead.
        val partial = incomingShareRequest(withFileUri, "share-3")!!
        assertEquals(listOf(photo), partial.attachmentUris)
        assertEquals("Некоторые файлы нельзя отправить", partial.validationError)
    }

    @Test
    fun shareWithNeitherTextNorFilesIsRefused() {
        // Text that is only whitespace counts as no text. An ACTION_VIEW intent is refused even
        // though it has text.
        assertNull(incomingShareRequest(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "  "), "share-4"))
        assertNull(incomingShareRequest(Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "Look"), "share-5"))
    }
}
