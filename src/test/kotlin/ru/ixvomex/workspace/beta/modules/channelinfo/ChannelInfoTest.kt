/*
 * Exercises the channel info view model against a local stub server seeded with one project, three
 * users and a "general" stream that holds only alice and bob. Each test signs in as alice, builds
 * the view model through its factory and waits on its StateFlows with a ten-second timeout. The
 * checks read both the view model's state and the stub workspace, so each action is also confirmed
 * on the server side. Main is set to an unconfined dispatcher before sign-in, and reset after the
 * events repository and the server are stopped.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.ChannelInfoViewModelFactory
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChannelInfoTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly started server
     * and seeded workspace.
     */
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val bob = workspace.addUser("bob", projectIds = listOf(project))
    private val carol = workspace.addUser("carol", projectIds = listOf(project))
    private val general = workspace.addStream(project, "general", listOf(alice.uuid, bob.uuid))
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var client: WorkspaceAPIClient
    private lateinit var events: EventsRepository

    @Before
    fun signIn(): Unit = runBlocking {
        // This is set before anything starts, so view model coroutines launched on Main run
        // eagerly on the calling thread.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val signedIn = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
        val user = signedIn.user
        client = signedIn.client
        events = signedIn.events
    }

    @After
    fun tearDown() {
        events.stop()
        server.stop()
        Dispatchers.resetMain()
    }

    private fun open(channelId: String) =
        ChannelInfoViewModelFactory(client, channelId, events).create(ChannelInfoViewModel::class.java)

    /**
     * Suspends until the flow's current or a later value meets the condition and returns that
     * value, failing with a timeout after 10 s.
     */
    private suspend fun <T> await(flow: StateFlow<T>, condition: (T) -> Boolean): T =
        withTimeout(10_000) { flow.first(condition) }

    private fun memberNames(vm: ChannelInfoViewModel) = vm.members.value.map { it.user.username }.toSet()

    @Test
    fun membersLoadAndMuteTogglesOnTheServer() = runBlocking {
        val vm = open(general.uuid)
        await(vm.membersLoading) { !it }
        // The expected names come from the server, which here gives alice and bob because carol
        // was left out of general.
        val expected = listOf(alice, bob, carol).filter { workspace.isMember(it.uuid, general.uuid) }.map { it.username }.toSet()
        assertEquals(expected, memberNames(vm))
        assertEquals(general.name, await(vm.stream) { it != null }!!.name)

        // Each toggle flips the local flag and switches the server's notification mode between
        // "muted" and "all".
        vm.toggleMuted()
        await(vm.muted) { it }
        assertEquals("muted", workspace.notificationMode(alice.uuid, general.uuid))
        vm.toggleMuted()
        await(vm.muted) { !it }
        assertEquals("all", workspace.notificationMode(alice.uuid, general.uuid))
    }

    @Test
    fun addingAndRemovingAMemberChangesTheList() = runBlocking {
        val vm = open(general.uuid)
        await(vm.membersLoading) { !it }
        val before = memberNames(vm)
        vm.addMembers(listOf(carol.uuid))
        await(vm.members) { list -> list.any { it.user.uuid == carol.uuid } }
        assertEquals(before + carol.username, memberNames(vm))
        assertTrue(workspace.isMember(carol.uuid, general.uuid))

        val bobMember = vm.members.value.first { it.user.uuid == bob.uuid }
        vm.removeMember(bobMember)
        await(vm.members) { list -> list.none { it.user.uuid == bob.uuid } }
        assertEquals(before + carol.username - bob.username, memberNames(vm))
        assertFalse(workspace.isMember(bob.uuid, general.uuid))
        assertEquals(MemberActionKind.REMOVE, vm.lastAction.value!!.kind)
    }

    @Test
    fun aFailedMemberLoadShowsRetry() = runBlocking {
        // Stopping the server before the view model exists makes its first member load fail, which
        // must end loading with an error and no members.
        server.stop()
        val vm = open(general.uuid)
        await(vm.membersLoading) { !it }
        assertTrue(vm.membersError.value != null)
        assertTrue(vm.members.value.isEmpty())
    }
}
