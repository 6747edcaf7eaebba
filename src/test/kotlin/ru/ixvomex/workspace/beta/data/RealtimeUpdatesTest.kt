/*
 * Runs the realtime client against a local WorkspaceStubServer where alice and bob share one
 * stream. The @Before signs alice in and builds the API client, the push registration manager and
 * the events repository. It then waits until the WorkspaceViewModel reports CONNECTED. Tests post
 * as bob through the server's workspace and watch what the repository emits: message upserts,
 * catch-up after a dropped connection, a full reload after the server forgets its events, and the
 * banner state derived from the connection state.
 */
package ru.ixvomex.workspace.beta.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.RealtimeConnectionBannerKind
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.UserViewModelFactory
import ru.ixvomex.workspace.beta.WorkspaceViewModel
import ru.ixvomex.workspace.beta.WorkspaceViewModelFactory
import ru.ixvomex.workspace.beta.data.push.FirebasePushRegistrationTokenProvider
import ru.ixvomex.workspace.beta.data.push.LocalPushDeviceIdentityProvider
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.push.WorkspacePushDeviceRemoteDataSource
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.realtimeConnectionBannerState
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class RealtimeUpdatesTest {
    /**
     * A var because the banner test replaces it with a new server on the same port and workspace;
     * tearDown stops whichever instance is current.
     */
    private var server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val bob = workspace.addUser("bob", projectIds = listOf(project))
    /**
     * Both users are members, so messages bob posts here are delivered to alice's connection.
     */
    private val general = workspace.addStream(project, "general", listOf(alice.uuid, bob.uuid))
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var realtime: WorkspaceViewModel

    @Before
    fun signIn(): Unit = runBlocking {
        // Main is unconfined so the view models' Main work runs inline inside runBlocking.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val user = UserViewModelFactory(context).create(UserViewModel::class.java)
        // Tokens come from the server's own workspace, so this server accepts the requests made
        // with them.
        val issued = workspace.issueTokens(alice.uuid, project)
        user.repo.addAccount(
            WorkspaceAccount("account-1", server.baseUrl, project, "Acme", null, alice.uuid, "alice"),
            issued.accessToken,
            issued.refreshToken,
        )
        val client = WorkspaceAPIClient(user)
        val pushes = PushDeviceRegistrationManager(
            LocalPushDeviceIdentityProvider(context),
            WorkspacePushDeviceRemoteDataSource(client),
            FirebasePushRegistrationTokenProvider(),
        )
        // The repository receives its client through a property set right after construction,
        // before the view model factory gets it.
        val events = EventsRepository().also { it.client = client }
        realtime = WorkspaceViewModelFactory(client, events, pushes).create(WorkspaceViewModel::class.java)
        // Every test starts from an established connection; setup fails if it is not reached
        // within 10 seconds.
        awaitState(RealtimeConnectionState.CONNECTED)
        // The block ends in Unit so its result matches signIn's declared Unit type.
        Unit
    }

    @After
    fun tearDown() {
        // The realtime repository is stopped first, then the server. Main is reset last, after the
        // work that may run on it has been stopped.
        realtime.repo.stop()
        server.stop()
        Dispatchers.resetMain()
    }

    /**
     * Suspends until the state flow emits the wanted state, or fails after 10 seconds. The flow
     * exposes a current value, so an already matching state returns at once.
     */
    private suspend fun awaitState(state: RealtimeConnectionState) =
        withTimeout(10_000) { realtime.realtimeConnectionState.first { it == state } }

    /**
     * Posts as bob into general's default topic and returns the new message's uuid; the !! fails
     * the test if the stream has no default topic.
     */
    private fun post(text: String) = workspace.postMessage(bob.uuid, general.uuid, general.defaultTopicUuid!!, text).uuid

    @Test
    fun aPostedMessageReachesTheConnectedClient() = runBlocking {
        // UNDISPATCHED runs the collector up to its first suspension before the post below, so the
        // subscription exists before the message is sent.
        val received = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(10_000) { realtime.repo.messageProjectionEvents.first() }
        }

        val uuid = post("hello")

        val event = received.await()
        // ownerKey is the account id given at sign-in.
        assertEquals("account-1", event.ownerKey)
        assertEquals(uuid, (event.event as MessageProjectionEvent.Upsert).message.uuid)
    }

    @Test
    fun aDroppedConnectionReconnectsAndCatchesUpInOrder() = runBlocking {
        // Collects the uuids of the first three upserts; the cast fails the test if any other
        // event kind arrives first.
        val received = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(15_000) {
                realtime.repo.messageProjectionEvents.map { (it.event as MessageProjectionEvent.Upsert).message.uuid }.take(3).toList()
            }
        }

        // The client must reach BACKING_OFF before the posts, so none of the three messages can
        // arrive live and they must come through catch-up.
        server.dropConnections()
        awaitState(RealtimeConnectionState.BACKING_OFF)
        val missed = listOf(post("one"), post("two"), post("three"))

        // List equality also checks order: one, two, three must arrive in posting order.
        assertEquals(missed, received.await())
        // The catch-up request to the events endpoint must have been made at least once.
        assertTrue(server.requests.contains("GET /api/workspace/v1/messenger/events/"))
    }

    @Test
    fun anExpiredCursorAsksForAFullReload() = runBlocking {
        // fullReloads emits the account id; the subscription starts before the cursor is
        // invalidated.
        val reload = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(15_000) { realtime.repo.fullReloads.first() } }

        server.dropConnections()
        awaitState(RealtimeConnectionState.BACKING_OFF)
        post("missed")
        // The server forgets every event while the client is backing off, so the client's cursor
        // can no longer be resumed and the test expects a full reload for account-1.
        workspace.events.forgetAll()

        assertEquals("account-1", reload.await())
    }

    @Test
    fun theBannerFollowsTheConnection(): Unit = runBlocking {
        // While connected, the banner state is null, meaning no banner.
        assertNull(realtime.realtimeConnectionState.value.realtimeConnectionBannerState())
        // The port is kept so a new server can be started at the address the client already uses.
        val port = server.port

        server.stop()
        awaitState(RealtimeConnectionState.BACKING_OFF)
        val recovering = realtime.realtimeConnectionState.value.realtimeConnectionBannerState()
        assertEquals(RealtimeConnectionBannerKind.RECOVERING, recovering?.kind)
        // In the recovering state the banner offers an immediate retry.
        assertTrue(recovering!!.canRetryNow)
        // CONNECTING is checked on the enum value itself instead of being waited for.
        assertEquals(RealtimeConnectionBannerKind.CONNECTING, RealtimeConnectionState.CONNECTING.realtimeConnectionBannerState()?.kind)

        // The new server shares the old workspace, so alice's tokens, project and stream still
        // exist on it.
        server = WorkspaceStubServer(workspace, port).start()
        // Asks the view model to reconnect now; the test then waits up to 10 seconds for CONNECTED
        // and a null banner.
        realtime.retryRealtimeConnectionNow()
        awaitState(RealtimeConnectionState.CONNECTED)
        assertNull(realtime.realtimeConnectionState.value.realtimeConnectionBannerState())
    }
}
