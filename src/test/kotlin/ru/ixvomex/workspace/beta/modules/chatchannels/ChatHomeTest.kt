/*
 * Tests the chat list view model against a stub server with three streams: general (alice and
 * bob), random (bob only) and a direct chat named "bob". Before sign-in, setup posts two messages
 * to general and one to the direct chat. It then waits until the view model's query succeeds, so
 * every test starts from a loaded list with unread counts. The tests cover listing and opening
 * chats, creating and joining chats, folders with pinning, inbox grouping, and recovery after the
 * server goes down.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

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
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.ChatViewModelFactory
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState
import ru.ixvomex.workspace.beta.modules.inbox.InboxGroupKind
import ru.ixvomex.workspace.beta.modules.inbox.inboxGroups
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatHomeTest {
    /**
     * This is a var because the failure test replaces it with a new server on the same port.
     */
    private var server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val bob = workspace.addUser("bob", projectIds = listOf(project))
    private val carol = workspace.addUser("carol", projectIds = listOf(project))
    private val general = workspace.addStream(project, "general", listOf(alice.uuid, bob.uuid))
    /**
     * Alice is not in random, so it stays out of her list until she joins it.
     */
    private val random = workspace.addStream(project, "random", listOf(bob.uuid))
    private val direct = workspace.addStream(project, "bob", listOf(alice.uuid, bob.uuid), direct = true)
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var user: UserViewModel
    private lateinit var events: EventsRepository
    private lateinit var vm: ChatViewModel

    @Before
    fun signIn(): Unit = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // Two messages in general and one in the direct chat, all from bob, give the unread counts
        // 2 and 1 that are checked below.
        workspace.postMessage(bob.uuid, general.uuid, general.defaultTopicUuid!!, "hello")
        workspace.postMessage(bob.uuid, general.uuid, general.defaultTopicUuid!!, "again")
        workspace.postMessage(bob.uuid, direct.uuid, direct.defaultTopicUuid!!, "hi alice")
        val signedIn = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
        user = signedIn.user
        val client = signedIn.client
        events = signedIn.events
        vm = ChatViewModelFactory(client, user, events, user.conversationStateStore).create(ChatViewModel::class.java)
        // Setup blocks until the first load succeeds; without this wait, tests could see an empty
        // list.
        await(vm.queryState) { it == QueryState.Success }
        Unit
    }

    @After
    fun tearDown() {
        events.stop()
        server.stop()
        Dispatchers.resetMain()
    }

    private suspend fun <T> await(flow: StateFlow<T>, condition: (T) -> Boolean): T =
        withTimeout(10_000) { flow.first(condition) }

    @Test
    fun theListShowsOwnChatsWithUnreadMarksAndOpensThem() = runBlocking {
        // Two chats are visible: alice's general and the direct chat, but not random.
        val chats = await(vm.visibleStreams) { it.size == 2 }
        assertEquals(setOf("general", "bob"), chats.map { it.name }.toSet())
        val unread = await(vm.unreadCounts) { it.size == 2 }
        assertEquals(mapOf(general.uuid to 2, direct.uuid to 1), unread)

        // A channel opens its topics; a direct chat routes to its conversation.
        val channel = chats.first { it.uuid == general.uuid }
        vm.updateSelectedChat(channel)
        vm.loadTopics(channel)
        assertEquals(listOf("general"), vm.streamTopics.value[general.uuid]!!.map { it.name })
        val dm = chats.first { it.uuid == direct.uuid }
        assertTrue(isDirectProviderChat(dm))
        assertFalse(isDirectProviderChat(channel))
        // Bob already shares the direct chat, so asking for a direct chat with him returns a route
        // to that stream and its default topic.
        val route = vm.createDirectChat(workspace.user(bob.uuid)!!)!!
        assertEquals(direct.uuid, route.chatId)
        assertEquals(direct.defaultTopicUuid, route.topicUuid)
        assertTrue(route.isDirectMessages)
    }

    @Test
    fun newChannelsAndDirectChatsJoinTheList() = runBlocking {
        // The name " design " is trimmed, and bob is added as a member, which the server confirms
        // below.
        val created = vm.createChannel(CreateChannelInput(" design ", "", false, false, setOf(bob.uuid)))!!
        assertEquals("design", created.name)
        val joined = vm.joinChannel(vm.streams.value.first { it.uuid == random.uuid })
        assertTrue(joined)
        val route = vm.createDirectChat(workspace.user(carol.uuid)!!)!!
        // Five chats are visible: the two earlier ones plus design, the joined random and the new
        // direct chat named after carol.
        val names = await(vm.visibleStreams) { it.size == 5 }.map { it.name }.toSet()
        assertEquals(setOf("general", "bob", "design", "random", "carol"), names)
        assertTrue(workspace.isMember(bob.uuid, created.uuid))
        assertTrue(workspace.isMember(carol.uuid, route.chatId))
    }

    @Test
    fun foldersAreCreatedRenamedFilteredAndDeleted() = runBlocking {
        vm.createFolder("Work", listOf(general.uuid))
        val folder = await(vm.folders) { it.size == 1 }.single()
        await(vm.folderItems) { it.size == 1 }
        // Selecting the folder narrows the list to its chats, here just general.
        vm.selectFolder(folder)
        assertEquals(listOf(general.uuid), await(vm.visibleStreams) { it.size == 1 }.map { it.uuid })

        val dm = vm.subscribedStreams.value.first { it.uuid == direct.uuid }
        vm.updateChatFolder(dm, folder, FolderChatMenuAction.ADD)
        await(vm.visibleStreams) { it.size == 2 }
        // Pinning the direct chat in the folder moves it to the top of the visible list.
        vm.setChatPinned(dm, folder, true)
        assertEquals(direct.uuid, await(vm.visibleStreams) { it.firstOrNull()?.uuid == direct.uuid }.first().uuid)

        vm.renameFolder(folder, "Office")
        assertEquals("Office", await(vm.folders) { it.singleOrNull()?.title == "Office" }.single().title)
        // Once the folder is gone, the list is no longer filtered and shows alice's two chats
        // again.
        vm.deleteFolder(folder)
        await(vm.folders) { it.isEmpty() }
        assertEquals(2, await(vm.visibleStreams) { it.size == 2 }.size)
    }

    @Test
    fun theInboxGroupsUnreadChatsIntoDirectAndChannels() = runBlocking {
        await(vm.unreadCounts) { it.size == 2 }
        // Groups are built from the loaded streams and topics: the direct chat goes under DIRECT,
        // and general, with its 2 unread, goes under CHANNEL.
        val groups = inboxGroups(vm.subscribedStreams.value, vm.streamTopics.value)
        assertEquals(listOf(direct.uuid), groups.filter { it.kind == InboxGroupKind.DIRECT }.map { it.streamUuid })
        val channel = groups.single { it.kind == InboxGroupKind.CHANNEL }
        assertEquals(general.uuid, channel.streamUuid)
        assertEquals(2, channel.unreadCount)
    }

    @Test
    fun aFailedLoadShowsItsErrorAndRetryRecovers() = runBlocking {
        // The port is kept so that the already built client can reach a replacement server at the
        // same address.
        val port = server.port
        server.stop()
        vm.retry()
        val error = await(vm.queryState) { it is QueryState.Error }
        assertNotNull((error as QueryState.Error).message)

        // The new server reuses the same workspace object, so the seeded data is unchanged after
        // recovery.
        server = WorkspaceStubServer(workspace, port).start()
        vm.retry()
        await(vm.queryState) { it == QueryState.Success }
        assertEquals(2, vm.visibleStreams.value.size)
    }
}
