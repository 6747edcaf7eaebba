/*
 * Tests drafts and the outbox of the chat dialog view model across simulated restarts on the plans
 * topic of general. restart clears the previous view model through its ViewModelStore and builds a
 * new one with a fresh conversation state store, so anything seen afterwards came from persisted
 * or server state. Draft saves happen in the background, so the tests poll the stub workspace with
 * eventually instead of awaiting a flow. Conflicts are made by editing the server copy before a
 * local change, and outbox entries are made by sending while the server is down.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.ChatDialogViewModelFactory
import ru.ixvomex.workspace.beta.SignedInToStub
import ru.ixvomex.workspace.beta.data.TinkConversationStateStore
import ru.ixvomex.workspace.beta.data.conversationKey
import ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection
import ru.ixvomex.workspace.beta.signInToStub
import ru.ixvomex.workspace.stub.WorkspaceStubServer

/** Drafts kept on the server across restarts, their conflicts, and the outbox after a restart. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatDialogDraftsTest {
    /**
     * This is a var because the outbox test restarts the server on the same port with the same
     * workspace.
     */
    private var server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val general = workspace.addStream(project, "general", listOf(alice.uuid))
    private val plans = workspace.addTopic(general.uuid, "plans")
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var app: SignedInToStub
    /**
     * Holds the store of the current view model so that the next restart and tearDown can clear
     * it.
     */
    private var running: ViewModelStore? = null

    @Before
    fun signIn(): Unit = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        app = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
    }

    @After
    fun tearDown() {
        running?.clear()
        server.stop()
        Dispatchers.resetMain()
    }

    /** Opens the conversation as a new run would: the previous view model is cleared, the store read anew. */
    private suspend fun restart(): ChatDialogViewModel {
        running?.clear()
        val factory = ChatDialogViewModelFactory(
            api = app.client, userViewModel = app.user, chatName = "general", chatId = general.uuid, topicName = "plans",
            topicUuid = plans.uuid, isDm = false, eventsRepository = app.events, userId = null, focusProviderMessageId = null,
            focusMessageUuid = null, beginForwardMessageUuid = null, draftStorageSlot = null,
            conversationStateStore = TinkConversationStateStore(context),
        )
        // Going through ViewModelProvider and a store, instead of calling factory.create, lets
        // clear() end the old view model's scope.
        val vm = ViewModelStore().also { running = it }.let { ViewModelProvider(it, factory)[ChatDialogViewModel::class.java] }
        await(vm.loading) { !it }
        return vm
    }

    private suspend fun <T> await(flow: StateFlow<T>, condition: (T) -> Boolean): T = withTimeout(10_000) { flow.first(condition) }

    /**
     * Polls the condition up to 400 times, 25 ms apart (about 10 seconds), and fails with the
     * given description if it never holds.
     */
    private fun eventually(what: String, condition: () -> Boolean) {
        repeat(400) { if (condition()) return else Thread.sleep(25) }
        error("not reached: $what")
    }

    private fun serverDrafts() = workspace.drafts.of(alice.uuid).map { it.payload.content }

    @Test
    fun aDraftOutlivesARestartAndStaysOneServerDraft() = runBlocking {
        restart().apply {
            addAttachments(context, listOf(Uri.fromFile(File(context.filesDir, "map.png").apply { writeBytes(ByteArray(4)) })))
            onComposerTextChange("see you at 5")
        }
        // Waits until the server holds exactly one draft with the typed text.
        eventually("draft on the server") { serverDrafts() == listOf("see you at 5") }
        val uuid = workspace.drafts.of(alice.uuid).single().uuid

        val vm = restart()
        // The new run restores both the text and the picked attachment.
        assertEquals("see you at 5" to listOf("map.png"), vm.composerText.value to vm.selectedAttachments.value.map { it.fileName })
        vm.onComposerTextChange("see you at 6")
        // The stored server uuid and entity tag let the new run change that draft.
        eventually("changed draft") { serverDrafts() == listOf("see you at 6") }
        // The edit updates the same server draft instead of creating a second one.
        assertEquals(uuid, workspace.drafts.of(alice.uuid).single().uuid)
    }

    @Test
    fun aDraftChangedOnBothSidesIsSettledByEachChoice() = runBlocking {
        val vm = restart()
        vm.onComposerTextChange("mine 1")
        eventually("first save") { serverDrafts() == listOf("mine 1") }
        // Changes the server copy behind the view model's back, then types locally, so the next
        // save meets a conflict that exposes the server's text.
        suspend fun conflict(server: String, local: String) {
            workspace.drafts.edit(workspace.drafts.of(alice.uuid).single().uuid, server)
            vm.onComposerTextChange(local)
            assertEquals(server, await(vm.draftConflict) { it != null }!!.serverContent)
        }

        conflict("theirs 2", "mine 2")
        // Accepting the server copy puts its text in the composer and leaves the server draft as
        // it is.
        vm.acceptServerDraft()
        await(vm.draftConflict) { it == null }
        assertEquals("theirs 2" to listOf("theirs 2"), vm.composerText.value to serverDrafts())

        conflict("theirs 3", "mine 3")
        // Keeping the local copy overwrites the server draft with it.
        vm.keepLocalDraft()
        eventually("kept over the server's") { serverDrafts() == listOf("mine 3") }
        assertEquals("mine 3", vm.composerText.value)

        conflict("theirs 4", "mine 4")
        // Deleting removes the server draft and empties the composer, and a fresh run then finds
        // nothing to restore.
        vm.deleteConflictedDraft()
        eventually("deleted on the server") { serverDrafts().isEmpty() }
        assertEquals("", vm.composerText.value)
        assertEquals("", restart().composerText.value)
    }

    @Test
    fun theOutboxOfAnEarlierRunIsResentOrHidden() = runBlocking {
        val vm = restart()
        val port = server.port
        // With the server down, each send fails and its message stays in the outbox.
        server.stop()
        listOf("first", "second").forEach { text ->
            vm.onComposerTextChange(text)
            // A send is refused while the previous one is still finishing.
            eventually("$text queued") { vm.sendMessage(context).let { vm.outboxEntries.value.any { it.text == text } } }
            // Waits until the failed attempt is recorded before typing the next text.
            await(vm.outboxEntries) { list -> list.any { it.text == text && it.attemptCount == 1 } }
        }
        val key = conversationKey(general.uuid, plans.uuid)
        // Polls a fresh store for this conversation until both entries are persisted, so the next
        // run can read them.
        eventually("outbox stored") { runBlocking { TinkConversationStateStore(context).read("account-1", key)?.outbox?.size == 2 } }

        server = WorkspaceStubServer(workspace, port).start()
        val next = restart()
        // The new run restores both entries in the order they were sent.
        val (first, second) = next.outboxEntries.value
        assertEquals(listOf("first", "second"), listOf(first.text, second.text))
        next.resendOutboxEntry(first.localMessageUuid)
        next.hideOutboxEntry(second.localMessageUuid)
        // The resent message is shown once, under its server uuid instead of its local one, and
        // the hidden one is not sent.
        await(next.messages) { list -> list.map { it.payload.content } == listOf("first") && list.none { it.uuid == first.localMessageUuid } }
        val session = workspace.session(app.accessToken)!!
        assertEquals(listOf("first"), workspace.messagesOf(session, general.uuid, plans.uuid, 10, null, MessageSortDirection.DESCENDING)!!.map { it.payload.content })
        // Both entries leave the stored outbox, so a later run starts with it empty.
        eventually("outbox emptied") { runBlocking { TinkConversationStateStore(context).read("account-1", key)?.outbox.orEmpty().isEmpty() } }
        assertTrue(restart().outboxEntries.value.isEmpty())
    }
}
