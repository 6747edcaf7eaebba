/*
 * Robolectric and Compose tests check the message timelines against a stub server: which messages
 * each kind lists, paging back to older messages, realtime changes, navigation from a message, and
 * offline behaviour from the cache. The stub holds project Acme with alice and bob, where general
 * and design are shared and secret is bob's alone. Before each test alice is signed in and the
 * session's user, client and events repository are kept. Tests build a FeedViewModel for one
 * timeline kind and wait on its uiState, or render FeedScreen through the compose rule. The events
 * repository is started only in the realtime test; teardown stops it, then the server, then resets
 * Main.
 */
package ru.ixvomex.workspace.beta.modules.feed

import ru.ixvomex.workspace.beta.signInToStub
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollToKey
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withContext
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.ChatViewModelFactory
import ru.ixvomex.workspace.beta.FeedViewModelFactory
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.RealtimeConnectionState
import ru.ixvomex.workspace.beta.data.WorkspaceTimelineKind
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.modules.activity.MyActivityScreen
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class FeedTest {
    /**
     * A var, because the offline test starts a new server on the same port and tearDown must stop
     * that one.
     */
    private var server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val bob = workspace.addUser("bob", projectIds = listOf(project))
    private val general = workspace.addStream(project, "general", listOf(alice.uuid, bob.uuid))
    private val design = workspace.addStream(project, "design", listOf(alice.uuid, bob.uuid))
    /**
     * Alice is not a member of secret, so its messages must never show in her timelines.
     */
    private val secret = workspace.addStream(project, "secret", listOf(bob.uuid))
    private val context = ApplicationProvider.getApplicationContext<Context>().also {
        // The compose rule starts a plain ComponentActivity, which the app's manifest does not name.
        shadowOf(it.packageManager).addActivityIfNotPresent(ComponentName(it, ComponentActivity::class.java))
    }

    @get:Rule
    val compose = createComposeRule()
    private lateinit var user: UserViewModel
    private lateinit var client: WorkspaceAPIClient
    private lateinit var events: EventsRepository

    @Before
    fun signIn(): Unit = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val signedIn = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
        user = signedIn.user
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
     * Every wait is bounded at ten seconds, so a state that never arrives fails the test instead
     * of hanging it.
     */
    private suspend fun <T> await(flow: StateFlow<T>, condition: (T) -> Boolean): T =
        withTimeout(10_000) { flow.first(condition) }

    private fun feed(kind: MessageTimelineKind, streamUuid: String? = null): FeedViewModel =
        FeedViewModelFactory(client, user, events, kind, streamUuid).create(FeedViewModel::class.java)

    /**
     * A state counts as loaded once neither the first load nor an older page is in progress.
     */
    private suspend fun loaded(vm: FeedViewModel): FeedUiState = await(vm.uiState) { !it.loading && !it.loadingOlder }

    /**
     * Posts into the stream's default topic; the !! throws if the stream has none.
     */
    private fun post(stream: Stream, text: String, author: String = bob.uuid) =
        workspace.postMessage(author, stream.uuid, stream.defaultTopicUuid!!, text).uuid

    @Test
    fun eachTimelineKindListsItsMessages() = runBlocking {
        // Bob's message mentions alice, alice stars design's message, the secret one stays
        // invisible and alice's own message is pinned.
        val mention = post(general, "hello @alice")
        val starred = post(design, "plans")
        workspace.postMessage(bob.uuid, secret.uuid, secret.defaultTopicUuid!!, "not for alice")
        val own = post(general, "mine", alice.uuid)
        workspace.star(alice.uuid, starred)
        // Bob's star must not count for alice, so mention stays out of her STARRED timeline.
        workspace.star(bob.uuid, mention)
        workspace.pin(own)

        // Each expected list runs from oldest to newest, as the timelines return them.
        val expected = mapOf(
            MessageTimelineKind.FEED to listOf(mention, starred, own),
            MessageTimelineKind.STARRED to listOf(starred),
            MessageTimelineKind.PINNED to listOf(own),
            MessageTimelineKind.MENTIONS to listOf(mention),
        )
        expected.forEach { (kind, uuids) ->
            val state = loaded(feed(kind))
            assertNull(state.error)
            // The kind's name is the assertion message, so a failure names the timeline that
            // broke.
            assertEquals(kind.name, uuids, state.messages.map { it.uuid })
            assertFalse(state.hasMore)
        }
        // The stream timeline for general holds only general's two messages, not design's.
        assertEquals(listOf(mention, own), loaded(feed(MessageTimelineKind.STREAM, general.uuid)).messages.map { it.uuid })
    }

    @Test
    fun loadingPreviousPagesKeepsTheOrder() = runBlocking {
        // With 120 messages and pages of 50, paging shows 50, then 100, then all 120, and the last
        // page of 20 clears hasMore.
        val posted = (1..120).map { post(general, "message $it") }
        val vm = feed(MessageTimelineKind.FEED)
        val first = loaded(vm)
        assertEquals(posted.takeLast(50), first.messages.map { it.uuid })
        assertTrue(first.hasMore)

        vm.loadOlder()
        val second = await(vm.uiState) { it.messages.size == 100 && !it.loadingOlder }
        assertEquals(posted.takeLast(100), second.messages.map { it.uuid })
        vm.loadOlder()
        val last = await(vm.uiState) { it.messages.size == 120 && !it.loadingOlder }
        assertEquals(posted, last.messages.map { it.uuid })
        assertFalse(last.hasMore)
    }

    @Test
    fun realtimeAddsChangesAndRemovesMessages() = runBlocking {
        val first = post(general, "before")
        val starred = post(general, "starred")
        workspace.star(alice.uuid, starred)
        // The repository runs on its own scope, and the test waits for CONNECTED before any change
        // is made on the server.
        events.start(CoroutineScope(Job()))
        await(events.realtimeConnectionState) { it == RealtimeConnectionState.CONNECTED }
        val vm = feed(MessageTimelineKind.FEED)
        val stars = feed(MessageTimelineKind.STARRED)
        loaded(vm)
        loaded(stars)

        val elsewhere = post(design, "posted elsewhere")
        // A message posted to another stream still joins the end of the feed.
        assertEquals(listOf(first, starred, elsewhere), await(vm.uiState) { it.messages.size == 3 }.messages.map { it.uuid })
        workspace.editMessage(bob.uuid, starred, "edited")
        // The edit reaches the starred timeline through realtime, without a reload.
        assertEquals("edited", await(stars.uiState) { it.messages.single().payload.content == "edited" }.messages.single().payload.content)
        workspace.markRead(alice.uuid, listOf(elsewhere))
        // Marking read on the server sets the read flag on the newest shown message.
        await(vm.uiState) { state -> state.messages.last().read }
        workspace.deleteMessage(bob.uuid, first)
        assertEquals(listOf(starred, elsewhere), await(vm.uiState) { it.messages.size == 2 }.messages.map { it.uuid })
        // A starred timeline can't tell from an event whether a new message is starred.
        assertEquals(listOf(starred), stars.uiState.value.messages.map { it.uuid })
    }

    @Test
    fun openingAFeedMessageLandsInItsConversationOrTopic() = runBlocking {
        val topic = workspace.addTopic(design.uuid, "plans")
        val message = workspace.postMessage(bob.uuid, design.uuid, topic.uuid, "see plans")
        // resolveFeedMessageNavigation needs the chat list, so its query must first succeed.
        val chat: ChatViewModel = ChatViewModelFactory(client, user, events, user.conversationStateStore).create(ChatViewModel::class.java)
        await(chat.queryState) { it == QueryState.Success }
        val shown = loaded(feed(MessageTimelineKind.FEED)).messages.single()

        // Even when not opening the topic, the route carries the stream, topic and the message to
        // focus.
        val dialog = chat.resolveFeedMessageNavigation(shown, openInTopic = false).route!!
        assertEquals(design.uuid, dialog.chatId)
        assertEquals(topic.uuid, dialog.topicUuid)
        assertEquals(message.uuid, dialog.focusMessageUuid)
        val inTopic = chat.resolveFeedMessageNavigation(shown, openInTopic = true).route!!
        assertEquals(topic.uuid, inTopic.topicUuid)
        assertEquals("plans", inTopic.topicName)

        // A stream uuid the chat list does not know yields no route and the error "Чат
        // недоступен".
        val gone = chat.resolveFeedMessageNavigation(shown.copy(streamUuid = java.util.UUID.randomUUID().toString()), openInTopic = false)
        assertNull(gone.route)
        assertEquals("Чат недоступен", gone.error)
    }

    @Test
    fun aFailedPageShowsRetryAndTheCacheServesOffline() = runBlocking {
        // Sixty messages give a first page of 50 and an older page of 10.
        val posted = (1..60).map { post(general, "message $it") }
        val vm = feed(MessageTimelineKind.FEED)
        loaded(vm)
        // The port is kept so a restarted server is reachable at the same address the client
        // already uses.
        val port = server.port
        server.stop()
        vm.loadOlder()
        val failed = await(vm.uiState) { it.error != null }
        // The failed page leaves the 50 loaded messages in place next to the error.
        assertTrue(failed.error!!.startsWith("Не удалось загрузить предыдущие сообщения"))
        assertEquals(posted.takeLast(50), failed.messages.map { it.uuid })

        // The newest page was cached; a new timeline shows it while the server is away.
        withTimeout(10_000) {
            // The cache is written apart from the UI state, so the test polls the snapshot store
            // until the page of 50 is there before going offline.
            while (user.workspaceSnapshotStore.readTimeline("account-1", WorkspaceTimelineKind.FEED)?.messages?.size != 50) {
                withContext(Dispatchers.IO) { delay(20) }
            }
        }
        // A new view model with the server down shows the cached page together with an error.
        val offline = await(feed(MessageTimelineKind.FEED).uiState) { it.error != null }
        assertEquals(posted.takeLast(50), offline.messages.map { it.uuid })

        // The new server reuses the same workspace, so all 60 messages are still there.
        server = WorkspaceStubServer(workspace, port).start()
        // retry fetches the 10 older messages, giving all 60 in order with no error.
        vm.retry()
        assertEquals(posted, await(vm.uiState) { it.messages.size == 60 && it.error == null }.messages.map { it.uuid })
    }

    @Test
    fun myActivityOpensTheFeedAndAMessageOpensItsConversation(): Unit = runBlocking {
        val message = post(design, "see the plans")
        val chat = ChatViewModelFactory(client, user, events, user.conversationStateStore).create(ChatViewModel::class.java)
        await(chat.queryState) { it == QueryState.Success }
        // The nav graph starts at My Activity, hosts a real feed screen and renders the dialog
        // route as text showing its title and focus message uuid.
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = ChatFlow.Activity) {
                composable<ChatFlow.Activity> { MyActivityScreen(chat, nav) { nav.navigate(ChatFlow.ChatList) } }
                composable<ChatFlow.Feed> {
                    val vm: FeedViewModel = viewModel(factory = remember { FeedViewModelFactory(client, user, events, MessageTimelineKind.FEED) })
                    FeedScreen(vm, chat, nav, MessageTimelineKind.FEED)
                }
                composable<ChatFlow.ChatDialog> { entry ->
                    val route = entry.toRoute<ChatFlow.ChatDialog>()
                    Text("dialog ${route.title} ${route.focusMessageUuid}")
                }
            }
        }
        // Clicking "Лента" on My Activity navigates to the feed.
        compose.onNodeWithText("Лента").performClick()
        // assertIsDisplayed throws until the node shows; runCatching turns that into the boolean
        // waitUntil polls.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("see the plans").assertIsDisplayed() }.isSuccess }
        compose.onNodeWithText("see the plans").performClick()
        // The dialog's title is the stream's name, and the focus uuid is the message that was
        // clicked.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("dialog design $message").assertIsDisplayed() }.isSuccess }
    }

    @Test
    fun scrollingToTheTopLoadsPreviousMessagesAndKeepsTheFirstShownInPlace(): Unit = runBlocking {
        (1..120).forEach { post(general, "message $it") }
        val chat = ChatViewModelFactory(client, user, events, user.conversationStateStore).create(ChatViewModel::class.java)
        val vm = feed(MessageTimelineKind.FEED)
        loaded(vm)
        compose.setContent { FeedScreen(vm, chat, rememberNavController(), MessageTimelineKind.FEED) }
        // The list opens at its bottom, on the newest message.
        compose.onNodeWithText("message 120").assertIsDisplayed()

        // Back at the top, the older page loads by itself.
        compose.onNode(hasScrollAction()).performScrollToKey("load-older")
        await(vm.uiState) { it.messages.size == 100 && !it.loadingOlder }
        compose.waitForIdle()
        // Message 71 was the oldest on the first page (120 − 50 + 1), so it is still shown.
        compose.onNodeWithText("message 71").assertIsDisplayed()
        // Message 21, the oldest of the new page (120 − 100 + 1), is not composed, so the list
        // kept its place instead of jumping to the top.
        compose.onNodeWithText("message 21").assertDoesNotExist()
    }
}
