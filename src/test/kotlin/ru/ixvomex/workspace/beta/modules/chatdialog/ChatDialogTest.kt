/*
 * Exercises ChatDialogViewModel for one stream topic against an in-process stub server. Each test
 * seeds the stub workspace, opens a view model through the factory, then waits on its StateFlows
 * until the expected state appears. The fields build the fixture when the test instance is
 * constructed, so each test gets a fresh server with a project, two users, a stream and a topic.
 * signIn then signs alice in, and it has to run before open, since open reads the client, user and
 * events it sets. tearDown stops the events repository before the server, then restores the main
 * dispatcher.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.signInToStub
import android.content.Context
import androidx.test.core.app.ApplicationProvider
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.ChatDialogViewModelFactory
import ru.ixvomex.workspace.beta.data.RealtimeConnectionState
import kotlinx.coroutines.CoroutineScope
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.TinkConversationStateStore
import ru.ixvomex.workspace.beta.data.conversationKey
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection
import ru.ixvomex.workspace.beta.ui.WorkspaceEmojiShortcodeCatalog
import ru.ixvomex.workspace.beta.ui.WorkspaceMentionCatalog
import ru.ixvomex.workspace.beta.ui.MARKDOWN_MENTION_TAG
import ru.ixvomex.workspace.beta.ui.MARKDOWN_SPOILER_TAG
import ru.ixvomex.workspace.beta.ui.renderWorkspaceMarkdownInlineMetadata
import ru.ixvomex.workspace.stub.StubWorkspace
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatDialogTest {
    /**
     * A var because two tests stop the server and start a new one on the same port and workspace,
     * so the address the client was given still reaches it.
     */
    private var server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    /**
     * The full name is what the markdown test expects a mention of bob to render as.
     */
    private val bob = workspace.addUser("bob", projectIds = listOf(project), fullName = "Bob Builder")
    private val general = workspace.addStream(project, "general", listOf(alice.uuid, bob.uuid))
    private val plans = workspace.addTopic(general.uuid, "plans")
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The view model receives this store through the factory, so the outbox test can read back
     * what it persisted.
     */
    private val store = TinkConversationStateStore(context)
    /**
     * The stub's view of alice's session, used to query server-side state such as unread counts
     * and stored messages.
     */
    private lateinit var session: StubWorkspace.Session
    private lateinit var user: UserViewModel
    private lateinit var client: WorkspaceAPIClient
    private lateinit var events: EventsRepository

    @Before
    fun signIn(): Unit = runBlocking {
        // With an unconfined dispatcher as Main, coroutines that the view models launch on Main
        // start at once on the calling thread.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val signedIn = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
        user = signedIn.user
        // The !! fails setup if the stub does not recognise the token that sign-in returned.
        session = workspace.session(signedIn.accessToken)!!
        client = signedIn.client
        events = signedIn.events
    }

    @After
    fun tearDown() {
        events.stop()
        server.stop()
        Dispatchers.resetMain()
    }

    /**
     * Always opens general › plans as a non-direct chat, with only the focus message as a choice.
     */
    private fun open(focusMessageUuid: String? = null): ChatDialogViewModel = ChatDialogViewModelFactory(
        api = client, userViewModel = user, chatName = "general", chatId = general.uuid, topicName = "plans",
        topicUuid = plans.uuid, isDm = false, eventsRepository = events, userId = null, focusProviderMessageId = null,
        focusMessageUuid = focusMessageUuid, beginForwardMessageUuid = null, draftStorageSlot = null, conversationStateStore = store,
    ).create(ChatDialogViewModel::class.java)

    /**
     * A StateFlow replays its current value, so a condition that already holds returns at once.
     * withTimeout turns a state that never arrives into a failure after ten seconds rather than a
     * hang.
     */
    private suspend fun <T> await(flow: StateFlow<T>, condition: (T) -> Boolean): T =
        withTimeout(10_000) { flow.first(condition) }

    /**
     * The size must match exactly. For example, a first page of 50 never satisfies a count of 51,
     * and the call times out.
     */
    private suspend fun loaded(vm: ChatDialogViewModel, count: Int): List<MessageResponse> {
        await(vm.loading) { !it }
        return await(vm.messages) { it.size == count }
    }

    private fun post(author: String, text: String) = workspace.postMessage(author, general.uuid, plans.uuid, text)

    @Test
    fun opensTheLatestPageAndLoadsOlderPagesInOrder() = runBlocking {
        (1..60).forEach { post(bob.uuid, "m$it") }
        val vm = open()
        val latest = loaded(vm, 50)
        assertEquals((11..60).map { "m$it" }, latest.map { it.payload.content })
        // The older page adds m1 to m10 in front, and the list stays in ascending order.
        assertTrue(vm.loadOlderMessages())
        val all = await(vm.messages) { it.size == 60 }
        assertEquals((1..60).map { "m$it" }, all.map { it.payload.content })
        await(vm.loadingOlderMessages) { !it }
        assertFalse("a short page ends the history", vm.loadOlderMessages())
    }

    @Test
    fun aFocusedMessageOpensTheWindowAroundItAndNewerPagesFollow() = runBlocking {
        val posted = (1..120).map { post(bob.uuid, "m$it") }
        // posted is zero-based, so index 29 is m30. The window then covers m1 to m80.
        val vm = open(focusMessageUuid = posted[29].uuid)
        val window = loaded(vm, 80)
        assertEquals((1..80).map { "m$it" }, window.map { it.payload.content })
        assertTrue(vm.hasNewerMessages.value)
        // Adds the remaining 40 messages, m81 to m120.
        vm.loadNewerMessages()
        val all = await(vm.messages) { it.size == 120 }
        assertEquals((1..120).map { "m$it" }, all.map { it.payload.content })
        await(vm.loadingNewerMessages) { !it }
        assertFalse("a short page reaches the newest message", vm.hasNewerMessages.value)
    }

    @Test
    fun sendsAMessageButNotAnEmptyOne() = runBlocking {
        val vm = open()
        // Waits for the empty first load, so that the send below is not racing it.
        loaded(vm, 0)
        vm.onComposerTextChange("   ")
        vm.sendMessage(context)
        // Only the stub's request log can show that the whitespace-only text never reached the
        // server.
        assertFalse(server.requests.any { it == "POST /api/workspace/v1/messenger/messages/" })

        vm.onComposerTextChange("hello")
        vm.sendMessage(context)
        // Both conditions are needed: the message can appear while its outbox entry is still
        // pending.
        val shown = await(vm.messages) { list -> list.any { it.payload.content == "hello" } && vm.outboxEntries.value.isEmpty() }
        val sent = shown.single { it.payload.content == "hello" }
        assertEquals(sent.uuid, workspace.messageFor(alice.uuid, sent.uuid)?.uuid)
        assertTrue(sent.isOwn)
        assertEquals("", vm.composerText.value)
    }

    @Test
    fun aMessageStaysInTheOutboxWhileTheServerIsDownThenIsSent() = runBlocking {
        val vm = open()
        loaded(vm, 0)
        // The port is kept so the restarted server answers at the same address.
        val port = server.port
        server.stop()
        vm.onComposerTextChange("offline")
        vm.sendMessage(context)
        // attemptCount 1 means one send has already failed. single also asserts that there is
        // exactly one entry.
        val pending = await(vm.outboxEntries) { list -> list.any { it.attemptCount == 1 } }.single()
        assertEquals("offline", pending.text)
        // The pending entry is already shown in the list under its local uuid.
        await(vm.messages) { list -> list.any { it.uuid == pending.localMessageUuid } }
        // The outbox is persisted under the conversation key of general › plans.
        assertEquals(listOf(pending.localMessageUuid), store.read("account-1", conversationKey(general.uuid, plans.uuid))?.outbox?.map { it.localMessageUuid })

        // Reusing the workspace keeps every seeded user, stream and message.
        server = WorkspaceStubServer(workspace, port).start()
        vm.resendOutboxEntry(pending.localMessageUuid)
        await(vm.outboxEntries) { it.isEmpty() }
        // The local placeholder must be replaced by the server's message, not shown next to it.
        await(vm.messages) { list -> list.map { it.payload.content } == listOf("offline") && list.none { it.uuid == pending.localMessageUuid } }
        // Exactly one copy on the server, so the failed attempt and the resend did not both land.
        assertEquals(1, workspace.messagesOf(session, general.uuid, plans.uuid, 10, null, MessageSortDirection.DESCENDING)!!.count { it.payload.content == "offline" })
        // The store is written after the state: give it a moment.
        var rounds = 0
        // Polls every 25 ms for at most 200 rounds, about five seconds, before the assertion
        // below.
        while (store.read("account-1", conversationKey(general.uuid, plans.uuid))?.outbox.orEmpty().isNotEmpty() && rounds++ < 200) Thread.sleep(25)
        assertEquals(emptyList<Any>(), store.read("account-1", conversationKey(general.uuid, plans.uuid))?.outbox.orEmpty())
    }

    @Test
    fun realtimeEventsChangeTheOpenConversation() = runBlocking {
        // Posted before open, so it comes from the initial load rather than from a realtime event.
        val first = post(bob.uuid, "one")
        val vm = open()
        loaded(vm, 1)
        events.start(CoroutineScope(Dispatchers.Default))
        // Waiting for CONNECTED first means every post below happens while the connection is up.
        await(events.realtimeConnectionState) { it == RealtimeConnectionState.CONNECTED }
        // Goes to another topic of the same stream. The exact list checked below shows it must not
        // enter this conversation.
        workspace.postMessage(bob.uuid, general.uuid, general.defaultTopicUuid!!, "another topic")
        val second = post(bob.uuid, "two")
        await(vm.messages) { list -> list.map { it.uuid } == listOf(first.uuid, second.uuid) }
        workspace.addReaction(bob.uuid, second.uuid, "tada")
        // Reaction counts are kept per message uuid, as a map from emoji name to count.
        await(vm.reactionCountOverrides) { it[second.uuid] == mapOf("tada" to 1) }
        workspace.editMessage(bob.uuid, first.uuid, "one, edited")
        await(vm.messages) { list -> list.first().payload.content == "one, edited" }
        workspace.deleteMessage(bob.uuid, second.uuid)
        assertEquals(listOf("one, edited"), await(vm.messages) { list -> list.map { it.uuid } == listOf(first.uuid) }.map { it.payload.content })
    }

    @Test
    fun editsAndDeletesOwnMessagesOnly() = runBlocking {
        val own = post(alice.uuid, "draft")
        val foreign = post(bob.uuid, "bob's")
        val vm = open()
        loaded(vm, 2)
        // bob's message is refused for editing, so no edit state is entered.
        vm.onEditMessageClicked(vm.cachedMessageByUuid(foreign.uuid)!!)
        assertNull(vm.editingMessage.value)

        // Loads the message text into the composer, so the send below edits the message instead of
        // posting a new one.
        vm.onEditMessageClicked(vm.cachedMessageByUuid(own.uuid)!!)
        assertEquals("draft", vm.composerText.value)
        vm.onComposerTextChange("final")
        vm.sendMessage(context)
        await(vm.messages) { list -> list.any { it.uuid == own.uuid && it.payload.content == "final" } }
        assertEquals("final", workspace.messageFor(alice.uuid, own.uuid)?.payload?.content)
        assertNull(vm.editingMessage.value)

        vm.deleteMessage(vm.cachedMessageByUuid(own.uuid)!!)
        await(vm.messages) { list -> list.none { it.uuid == own.uuid } }
        assertNull(workspace.messageFor(alice.uuid, own.uuid))

        // Deleting a foreign message must surface actionError and leave the message in the list.
        vm.deleteMessage(vm.cachedMessageByUuid(foreign.uuid)!!)
        await(vm.actionError) { it != null }
        assertTrue(vm.messages.value.any { it.uuid == foreign.uuid })
    }

    @Test
    fun aReactionTapAddsThenRemovesTheOwnReactionUnderAnyOfItsNames() = runBlocking {
        val message = post(bob.uuid, "ship it")
        val vm = open()
        loaded(vm, 1)
        // The first tap adds the reaction under the tapped name, "+1".
        vm.onMessageReactionTap(message.uuid, "+1", setOf("thumbsup", "like"))
        await(vm.messages) { list -> list.single { it.uuid == message.uuid }.reactions == mapOf("+1" to 1) }
        assertEquals(setOf("+1"), await(vm.myReactionNamesByMessage) { it[message.uuid].orEmpty().isNotEmpty() }[message.uuid])
        assertEquals(listOf("+1"), workspace.reactionsOf(alice.uuid).map { it.emojiName })

        // Tapped as "thumbsup", but its aliases include the stored "+1", so the tap removes the
        // reaction instead of adding a second one.
        vm.onMessageReactionTap(message.uuid, "thumbsup", setOf("+1", "like"))
        await(vm.messages) { list -> list.single { it.uuid == message.uuid }.reactions.isEmpty() }
        assertTrue(workspace.reactionsOf(alice.uuid).isEmpty())
    }

    @Test
    fun seenMessagesAreMarkedReadAndAFailedMarkIsRetried() = runBlocking {
        val first = post(bob.uuid, "one")
        val second = post(bob.uuid, "two")
        val vm = open()
        loaded(vm, 2)
        // Two messages were unread, so after marking one the topic still counts 1, both on the
        // server and in the view model.
        vm.markVisibleMessagesRead(listOf(first.uuid))
        await(vm.messages) { list -> list.single { it.uuid == first.uuid }.read }
        assertEquals(1, workspace.topicFor(session, plans.uuid)?.unreadCount)
        await(vm.topicUnreadCount) { it == 1 }

        val port = server.port
        server.stop()
        // With the server down, the mark fails and readError is set; retryReadMessages clears it
        // once the server is back.
        vm.markVisibleMessagesRead(listOf(second.uuid))
        await(vm.readError) { it != null }
        server = WorkspaceStubServer(workspace, port).start()
        vm.retryReadMessages()
        await(vm.messages) { list -> list.single { it.uuid == second.uuid }.read }
        assertNull(vm.readError.value)
        assertEquals(0, workspace.topicFor(session, plans.uuid)?.unreadCount)
    }

    @Test
    fun markdownRendersMentionsShortcodesAndSpoilers() {
        // An @username mention resolves through the catalog, a shortcode through the resolver, and
        // || and ** markers are dropped. A mention of an unknown user stays as written.
        val rendered = renderWorkspaceMarkdownInlineMetadata(
            "Hi @bob :+1: ||secret|| **done** @nobody",
            WorkspaceMentionCatalog(listOf(bob)),
            WorkspaceEmojiShortcodeCatalog.resolver(context),
        )
        assertEquals("Hi @Bob Builder 👍 secret done @nobody", rendered.text)
        // The mention annotation carries the username, and its range spans the rendered full name.
        val mention = rendered.getStringAnnotations(MARKDOWN_MENTION_TAG, 0, rendered.length).single()
        assertEquals("bob" to "@Bob Builder", mention.item to rendered.text.substring(mention.start, mention.end))
        val spoiler = rendered.getStringAnnotations(MARKDOWN_SPOILER_TAG, 0, rendered.length).single()
        assertEquals("secret", rendered.text.substring(spoiler.start, spoiler.end))
    }
}
