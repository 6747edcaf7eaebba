/*
 * Tests sharing into a topic's draft through IncomingShareDialog and submitIncomingShare against a
 * WorkspaceStubServer where alice is signed in. signIn builds a ChatViewModel and waits until the
 * "team" stream is subscribed, so the dialog can list it. The dialog tests click through the
 * Compose UI in a Robolectric activity. The file tests call submitIncomingShare directly with a
 * fixed target, using content URIs served by Robolectric's content resolver. Each test then checks
 * the outcome in the conversation state store for account-1: the draft's text, its attachments, or
 * that nothing was saved.
 */
package ru.ixvomex.workspace.beta.modules.share

import ru.ixvomex.workspace.beta.signInToStub
import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixvomex.workspace.beta.ChatViewModelFactory
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.conversationKey
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ShareIntoDraftTest {
    /**
     * The empty rule starts no activity itself; showDialog builds one, and the rule's finders work
     * on its content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val team = workspace.addStream(project, "team", listOf(alice.uuid))
    private val plans = workspace.addTopic(team.uuid, "plans")
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This is the target the dialog is expected to report after choosing team, then plans.
     */
    private val target = IncomingShareDraftTarget(team.uuid, plans.uuid, "team", "plans", false)
    private lateinit var user: UserViewModel
    private lateinit var events: EventsRepository
    private lateinit var vm: ChatViewModel

    @Before
    fun signIn(): Unit = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val signedIn = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
        user = signedIn.user
        val client = signedIn.client
        events = signedIn.events
        vm = ChatViewModelFactory(client, user, events, user.conversationStateStore).create(ChatViewModel::class.java)
        // The dialog lists the subscribed streams, so setup waits until team is among them before
        // any test clicks it.
        await(vm.subscribedStreams) { streams -> streams.any { it.uuid == team.uuid } }
        // The explicit Unit keeps signIn returning Unit, the void method that JUnit requires for
        // @Before.
        Unit
    }

    @After
    fun tearDown() {
        // The events repository is stopped before the server it listens to.
        events.stop()
        server.stop()
        Dispatchers.resetMain()
    }

    private suspend fun <T> await(flow: StateFlow<T>, condition: (T) -> Boolean): T =
        withTimeout(10_000) { flow.first(condition) }

    private fun showDialog(request: IncomingShareRequest, onDismiss: () -> Unit, onTarget: (IncomingShareDraftTarget) -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            IncomingShareDialog(request, vm, user.conversationStateStore, onDismiss, onTarget)
        }
    }

    /**
     * Calls submitIncomingShare without the dialog, always aimed at target, and returns the error
     * it leaves in the state, or null.
     */
    private fun submit(request: IncomingShareRequest): String? = runBlocking {
        val error = mutableStateOf<String?>(null)
        submitIncomingShare(request, vm, context, target, user.conversationStateStore, {}, error, mutableStateOf(true))
        error.value
    }

    /**
     * Registers the stream with Robolectric's content resolver, so opening the content URI reads
     * from it.
     */
    private fun content(name: String, stream: InputStream): Uri =
        Uri.parse("content://files.example/$name").also { shadowOf(context.contentResolver).registerInputStream(it, stream) }

    @Test
    fun sharedTextLandsInTheChosenTopicsDraftAndTheConversationOpensWithIt() {
        var opened: IncomingShareDraftTarget? = null
        showDialog(IncomingShareRequest("share-1", "Look at this", emptyList(), "text/plain"), {}) { opened = it }

        // Choosing the stream loads its topics; until they arrive the topic rows do not take
        // clicks.
        compose.onNodeWithText("team").performClick()
        // The topic rows take clicks once the chosen chat's topics have loaded again.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("plans") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("plans").performClick()
        compose.onNodeWithText("В черновик").performClick()
        compose.waitUntil(10_000) { opened != null }

        // navigateToShareTarget opens ChatFlow.ChatDialog(chatTitle, streamUuid, topicName, topicUuid, ...) of
        // this target, whose conversation reads its draft under conversationKey(streamUuid, topicUuid).
        assertEquals(target, opened)
        // The draft is read back under the same key the opened conversation uses, so this checks
        // what the user will see.
        val state = runBlocking { user.conversationStateStore.read("account-1", conversationKey(team.uuid, plans.uuid)) }!!
        assertEquals("Look at this", state.draft.text)
        assertEquals(plans.uuid, state.topicUuid)
    }

    @Test
    fun twoSharedFilesLandAsTheDraftsAttachments() {
        // The two files are 3 and 5 bytes long, so their copies can be matched by length.
        val photo = content("photo.jpg", ByteArrayInputStream(ByteArray(3)))
        val report = content("report.pdf", ByteArrayInputStream(ByteArray(5)))

        assertNull(submit(IncomingShareRequest("share-2", "", listOf(photo, report), "*/*")))

        val attachments = runBlocking { user.conversationStateStore.read("account-1", conversationKey(team.uuid, plans.uuid)) }!!.draft.attachments
        // Each attachment's uri points to a local copy whose length matches the shared file, in
        // shared order.
        assertEquals(listOf("photo.jpg" to 3L, "report.pdf" to 5L), attachments.map { it.fileName to File(Uri.parse(it.uri).path!!).length() })
        assertEquals(listOf(3L, 5L), attachments.map { it.sizeBytes })
    }

    @Test
    fun aShareWithAnUnreadableFileEndsInAnErrorAndSavesNothing() {
        val photo = content("photo.jpg", ByteArrayInputStream(ByteArray(3)))
        // Reading this stream always throws, like a share whose access was taken away.
        val gone = content("gone.pdf", object : InputStream() {
            override fun read(): Int = throw IOException("revoked")
        })

        // The error names the file that could not be read.
        assertEquals("Не удалось прочитать файл gone.pdf", submit(IncomingShareRequest("share-3", "text", listOf(photo, gone), "*/*")))

        // Nothing is saved to the state store, and no file remains under filesDir/shared,
        // including the copy of the readable photo.
        assertTrue(runBlocking { user.conversationStateStore.index("account-1") }.isEmpty())
        assertTrue(File(context.filesDir, "shared").walkTopDown().none { it.isFile })
    }

    @Test
    fun dismissingSavesNothing() {
        var dismissed = false
        showDialog(IncomingShareRequest("share-4", "Look at this", emptyList(), "text/plain"), { dismissed = true }) {}

        compose.onNodeWithText("team").performClick()
        // Cancelling after choosing a stream calls onDismiss and writes no conversation state.
        compose.onNodeWithText("Отмена").performClick()

        assertTrue(dismissed)
        assertFalse(runBlocking { user.conversationStateStore.index("account-1") }.any())
    }
}
