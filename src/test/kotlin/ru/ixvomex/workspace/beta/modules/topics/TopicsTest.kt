/*
 * Tests TopicsViewModel for the general channel against a WorkspaceStubServer with alice signed
 * in. Its results are compared with what the server reports through alice's session. Before
 * sign-in bob posts two messages to plans, so alice starts with two unread. Each action method
 * returns a request id, and result waits for the lastActionResult carrying that id. After a
 * change, tests wait for topicHeaders to reflect it and then check the server's own copy of the
 * topic.
 */
package ru.ixvomex.workspace.beta.modules.topics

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
import ru.ixvomex.workspace.beta.ChatTopicsViewModelFactory
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.dto.DeleteTopicRequest
import ru.ixvomex.workspace.beta.data.remote.performRequest
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState
import ru.ixvomex.workspace.stub.StubWorkspace
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class TopicsTest {
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val bob = workspace.addUser("bob", projectIds = listOf(project))
    private val general = workspace.addStream(project, "general", listOf(alice.uuid, bob.uuid))
    private val plans = workspace.addTopic(general.uuid, "plans")
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var session: StubWorkspace.Session
    private lateinit var events: EventsRepository
    private lateinit var vm: TopicsViewModel

    @Before
    fun signIn(): Unit = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // These two messages come from bob, so they are unread for alice; the mark-read test
        // starts from a count of 2.
        workspace.postMessage(bob.uuid, general.uuid, plans.uuid, "one")
        workspace.postMessage(bob.uuid, general.uuid, plans.uuid, "two")
        val signedIn = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
        val user = signedIn.user
        // The session lets the test query the server as alice, giving per-user values such as
        // unread counts to compare against.
        session = workspace.session(signedIn.accessToken)!!
        val client = signedIn.client
        events = signedIn.events
        vm = ChatTopicsViewModelFactory(client, user, "general", general.uuid, events).create(TopicsViewModel::class.java)
        // Setup waits for the first successful load, so every test starts with the topics already
        // listed.
        await(vm.state) { it == QueryState.Success }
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

    /**
     * Action methods return a nullable request id. A null id fails here, and otherwise this waits
     * for the result with the same id, so an earlier action's result is never mistaken for this
     * one.
     */
    private suspend fun result(id: Long?): TopicActionResult {
        assertNotNull(id)
        return await(vm.lastActionResult) { it?.requestId == id }!!
    }

    @Test
    fun listsTheChannelTopicsFromTheServer() = runBlocking {
        // The expected set comes from the server at test time, so it does not depend on how many
        // topics the workspace already had.
        val expected = workspace.topicsOf(session, general.uuid).map { it.uuid to it.unreadCount }.toSet()
        val headers = await(vm.topicHeaders) { it.size == expected.size }
        assertEquals(expected, headers.map { it.uuid to it.unreadCount }.toSet())
        assertTrue(headers.all { it.channelName == "general" && it.channelId == general.uuid })
    }

    @Test
    fun createAndRenameChangeTheListAndTheServer() = runBlocking {
        // The created topic's uuid comes only from the result, and it is used both to find the
        // list entry and to look up the server's copy.
        val created = result(vm.createTopic("release"))
        assertTrue(created.success)
        assertEquals("create", created.kind)
        await(vm.topicHeaders) { list -> list.any { it.uuid == created.topicUuid && it.title == "release" } }
        assertEquals("release", workspace.topicFor(session, created.topicUuid!!)?.name)

        val renamed = result(vm.renameTopic(vm.topic(plans.uuid)!!, "roadmap"))
        assertTrue(renamed.success)
        await(vm.topicHeaders) { list -> list.any { it.uuid == plans.uuid && it.title == "roadmap" } }
        assertEquals("roadmap", workspace.topicFor(session, plans.uuid)?.name)
    }

    @Test
    fun markReadDoneAndNotificationModeReachTheServer() = runBlocking {
        assertEquals(2, vm.topic(plans.uuid)!!.unreadCount)
        assertTrue(result(vm.markTopicRead(vm.topic(plans.uuid)!!)).success)
        // The count drops from 2 to 0 both in the list and on the server.
        assertEquals(0, await(vm.topicHeaders) { list -> list.first { it.uuid == plans.uuid }.unreadCount == 0 }.first { it.uuid == plans.uuid }.unreadCount)
        assertEquals(0, workspace.topicsOf(session, general.uuid).first { it.uuid == plans.uuid }.unreadCount)

        // The test toggles from whatever the done state is, so it does not rely on the starting
        // value of isDone.
        val wasDone = vm.topic(plans.uuid)!!.isDone
        assertTrue(result(vm.toggleTopicDone(vm.topic(plans.uuid)!!)).success)
        await(vm.topicHeaders) { list -> list.first { it.uuid == plans.uuid }.isDone == !wasDone }
        assertEquals(!wasDone, workspace.topicFor(session, plans.uuid)?.isDone)

        assertTrue(result(vm.setTopicNotificationMode(vm.topic(plans.uuid)!!, "mentions")).success)
        assertEquals("mentions", workspace.notificationMode(alice.uuid, plans.uuid))
    }

    @Test
    fun aFailedActionShowsItsError() = runBlocking {
        val before = workspace.topicsOf(session, general.uuid).size
        // A blank name fails with the server's "No such stream" message, and the server's topic
        // count stays the same.
        val failed = result(vm.createTopic("   "))
        assertFalse(failed.success)
        assertEquals("No such stream", await(vm.actionError) { it != null })
        assertEquals(before, workspace.topicsOf(session, general.uuid).size)
        // clearActionError resets the error to null.
        vm.clearActionError()
        assertEquals(null, vm.actionError.value)
    }

    @Test
    fun aDeletedTopicLeavesTheListOnReload() = runBlocking {
        // The delete goes through the client directly, not the view model, so the list still holds
        // plans until retry reloads it.
        assertTrue(vm.client.performRequest(DeleteTopicRequest(plans.uuid)) is ApiResult.Success)
        assertEquals(null, workspace.topicFor(session, plans.uuid))
        vm.retry()
        val expected = workspace.topicsOf(session, general.uuid).map { it.uuid }.toSet()
        assertEquals(expected, await(vm.topicHeaders) { list -> list.none { it.uuid == plans.uuid } }.map { it.uuid }.toSet())
    }
}
