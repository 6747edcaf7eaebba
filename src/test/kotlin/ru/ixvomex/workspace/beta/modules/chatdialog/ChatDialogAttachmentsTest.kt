/*
 * Covers attachments in the chat dialog view model: picking, dismissing, uploading on send,
 * opening a sent file, and the error when the server rejects an upload. Setup signs in as alice,
 * opens general at its default topic and waits for the first load to finish. Picked files are
 * written into the app's files directory and passed as file URIs. Results are checked against the
 * stub workspace's stored bytes and Robolectric's record of started activities.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixvomex.workspace.beta.ChatDialogViewModelFactory
import ru.ixvomex.workspace.beta.SignedInToStub
import ru.ixvomex.workspace.beta.data.TinkConversationStateStore
import ru.ixvomex.workspace.beta.data.accountAttachmentCacheDirectory
import ru.ixvomex.workspace.beta.signInToStub
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatDialogAttachmentsTest {
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val general = workspace.addStream(project, "general", listOf(alice.uuid))
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var signedIn: SignedInToStub
    private lateinit var vm: ChatDialogViewModel

    @Before
    fun setUp(): Unit = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        signedIn = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
        vm = ChatDialogViewModelFactory(
            api = signedIn.client, userViewModel = signedIn.user, chatName = "general", chatId = general.uuid, topicName = null,
            topicUuid = general.defaultTopicUuid, isDm = false, eventsRepository = signedIn.events, userId = null,
            focusProviderMessageId = null, focusMessageUuid = null, beginForwardMessageUuid = null, draftStorageSlot = null,
            conversationStateStore = TinkConversationStateStore(context),
        ).create(ChatDialogViewModel::class.java)
        // Waits for the initial message load, so each test starts from a loaded, here empty,
        // conversation.
        await(vm.loading) { !it }
    }

    @After
    fun tearDown() {
        signedIn.events.stop()
        server.stop()
        Dispatchers.resetMain()
    }

    private suspend fun <T> await(flow: StateFlow<T>, condition: (T) -> Boolean): T = withTimeout(10_000) { flow.first(condition) }

    /**
     * Writes the bytes to a named file under filesDir and returns its file URI, which is the form
     * addAttachments takes.
     */
    private fun picked(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(context.filesDir, name).apply { writeBytes(bytes) })

    @Test
    fun aSentFileReachesTheServerAndOpensFromTheAccountCacheButARemovedOneIsLeftOut() = runBlocking {
        val report = byteArrayOf(1, 2, 3, -1)
        val removed = picked("draft.txt", byteArrayOf(9))
        vm.addAttachments(context, listOf(picked("report.pdf", report), removed))
        // The second file is dismissed before sending, so only report.pdf should be uploaded and
        // attached.
        vm.dismissAttachment(context, removed)
        vm.sendMessage(context)
        // Waits for both the sent message with its attachment and an empty outbox, so the send has
        // fully settled before the checks.
        val sent = await(vm.messages) { list -> list.any { it.payload.attachments.isNotEmpty() } && vm.outboxEntries.value.isEmpty() }
        val attachment = sent.single().payload.attachments.single()
        assertEquals("report.pdf", attachment.fileName)
        assertArrayEquals(report, workspace.fileBytes(attachment.uuid))
        // A successful send clears the selected attachments.
        assertEquals(emptyList<SelectedLocalAttachment>(), vm.selectedAttachments.value)

        vm.openAttachment(context, attachment)
        await(vm.downloadingAttachmentUuid) { it == null }
        // The cache is per account, keyed by the signed-in credential's owner key, and the opened
        // file must hold the uploaded bytes.
        val ownerKey = signedIn.user.repo.activeCredentialSnapshot().ownerKey!!
        val cached = accountAttachmentCacheDirectory(context.cacheDir, ownerKey).listFiles()!!.single()
        assertArrayEquals(report, cached.readBytes())
        // A non-image opens in another app through an ACTION_VIEW intent typed with the
        // attachment's content type.
        val opened = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(attachment.contentType, opened.type)
    }

    @Test
    fun anImageOpensFullScreenInTheAppInsteadOfAnotherApp() = runBlocking {
        // The image is uploaded straight to the workspace, so it exists only on the server and
        // must be downloaded.
        val photo = workspace.upload("photo.png", "image/png", byteArrayOf(7, 7))!!
        vm.openAttachment(context, photo)
        val shown = await(vm.viewedImage) { it != null }!!
        assertArrayEquals(byteArrayOf(7, 7), shown.readBytes())
        // No intent was started, since images show in the app's own full-screen viewer.
        assertNull(shadowOf(context as Application).nextStartedActivity)
    }

    @Test
    fun anUploadThatTheServerRefusesShowsItsErrorAndSendsNothing() = runBlocking {
        // With a 2-byte limit, the server refuses the 3-byte file.
        workspace.maxAttachmentBytes = 2
        vm.addAttachments(context, listOf(picked("big.bin", ByteArray(3))))
        vm.sendMessage(context)
        assertEquals("Файл больше 2 байт", await(vm.actionError) { it != null })
        await(vm.sending) { !it }
        assertEquals(emptyList<Any>(), vm.messages.value)
        // Nothing was posted, and the attachment stays selected with no uploaded result.
        assertEquals(null, vm.selectedAttachments.value.single().uploaded)
    }
}
