/*
 * Tests forwarding and quote navigation in the chat dialog view model. The stub workspace has two
 * streams, general and releases (with a notes topic), and one message from bob in general. open
 * signs in as alice on each call and opens general, optionally starting a forward of a given
 * message. Forward steps are driven through forwardDialogState: a test selects a target, submits,
 * and reads the Completed decision, whose message is then looked up on the server.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.ChatDialogViewModelFactory
import ru.ixvomex.workspace.beta.data.TinkConversationStateStore
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.signInToStub
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatDialogForwardTest {
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val bob = workspace.addUser("bob", projectIds = listOf(project))
    private val general = workspace.addStream(project, "general", listOf(alice.uuid, bob.uuid))
    private val releases = workspace.addStream(project, "releases", listOf(alice.uuid, bob.uuid))
    private val notes = workspace.addTopic(releases.uuid, "notes")
    /**
     * The message is posted at construction, so it is in general before any view model loads.
     */
    private val source = workspace.postMessage(bob.uuid, general.uuid, workspace.defaultTopicOf(general.uuid)!!, "ship it")
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() {
        server.stop()
        Dispatchers.resetMain()
    }

    private fun open(beginForwardMessageUuid: String? = null): ChatDialogViewModel = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val signedIn = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
        ChatDialogViewModelFactory(
            api = signedIn.client, userViewModel = signedIn.user, chatName = "general", chatId = general.uuid, topicName = null,
            topicUuid = null, isDm = false, eventsRepository = signedIn.events, userId = null, focusProviderMessageId = null,
            focusMessageUuid = null, beginForwardMessageUuid = beginForwardMessageUuid, draftStorageSlot = null,
            conversationStateStore = TinkConversationStateStore(context),
        ).create(ChatDialogViewModel::class.java)
    }

    /**
     * Waits up to 10 s for a non-null dialog state that meets the condition.
     */
    private suspend fun state(vm: ChatDialogViewModel, condition: (ForwardDialogState) -> Boolean): ForwardDialogState =
        withTimeout(10_000) { vm.forwardDialogState.first { it != null && condition(it) }!! }

    private suspend fun submitted(vm: ChatDialogViewModel): MessageResponse {
        vm.submitForward()
        val decision = state(vm) { it.decision != null }.decision
        // A decision other than Completed fails the test with a cast error.
        return (decision as ForwardPostDecision.Completed).message
    }

    @Test
    fun aMessageForwardedToATopicArrivesThereAsAQuote() = runBlocking {
        val vm = open(beginForwardMessageUuid = source.uuid)
        // The state is ready once the source message has resolved as the quote and the target
        // streams are listed.
        state(vm) { (it.quote as? ForwardQuoteResolution.Ready)?.message?.uuid == source.uuid && it.streams.isNotEmpty() }
        vm.selectForwardStream(releases.uuid)
        // Choosing a stream first preselects its default topic, and the test then switches to
        // notes.
        assertEquals("the default topic is chosen first", workspace.defaultTopicOf(releases.uuid), state(vm) { it.topics.isNotEmpty() }.selectedTopicUuid)
        vm.selectForwardTopic(notes.uuid)
        val copy = submitted(vm)
        val session = workspace.session(workspace.issueTokens(alice.uuid, project).accessToken)!!
        val inTopic = workspace.messagesOf(session, releases.uuid, notes.uuid, 10, null, ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection.DESCENDING)!!
        // The copy lands in notes as its only message, with its text quoted with "> ".
        assertEquals(listOf(copy.uuid to "> ship it"), inTopic.map { it.uuid to it.payload.content })
    }

    @Test
    fun forwardsToAUserGoThroughOneDirectChat() = runBlocking {
        val vm = open()
        // General holds only the source message, so the first loaded page has one element.
        val message = withTimeout(10_000) { vm.messages.first { it.isNotEmpty() } }.single()
        vm.beginForward(message)
        state(vm) { it.users.isNotEmpty() }
        vm.selectForwardUser(bob.uuid)
        val first = submitted(vm)
        // The first forward to bob goes to a direct chat with him, not to general.
        assertTrue(workspace.isMember(bob.uuid, first.streamUuid) && first.streamUuid != general.uuid)
        vm.beginForward(message)
        vm.selectForwardUser(bob.uuid)
        // Forwarding to bob again reuses that same direct chat.
        assertEquals(first.streamUuid, submitted(vm).streamUuid)
    }

    @Test
    fun aQuotedMessageOutsideTheWindowOpensItsConversationAtIt() = runBlocking {
        // PAGE_SIZE newer messages push the source out of the first loaded page.
        repeat(ChatDialogViewModel.PAGE_SIZE) { workspace.postMessage(bob.uuid, general.uuid, source.topicUuid, "m$it") }
        val vm = open()
        val window = withTimeout(10_000) { vm.messages.first { it.size == ChatDialogViewModel.PAGE_SIZE } }
        // A message that is already in the window is focused in place.
        vm.openReplySource(window.first().uuid)
        assertEquals("a loaded one is focused here", window.first().uuid, vm.focusedMessageUuid.value)
        vm.openReplySource(source.uuid)
        // A source outside the window is not focused here; instead, an event asks to open its
        // conversation at that message.
        val event = withTimeout(10_000) { vm.openSourceMessageEvents.first() }
        assertEquals(general.uuid to source.uuid, event.streamUuid to event.messageUuid)
    }
}
