/*
 * Tests ChatUserInfoViewModel and ChatUserInfoScreen for another user's profile, against the stub
 * server with alice signed in. Carol shares design and random with alice but not general, and bob
 * shares general and design. Most tests wait on view-model StateFlows. The last one also renders
 * the screen in a Robolectric activity and drives it through the compose rule. The same server
 * restart on an unchanged port is used to turn a failed load into a successful retry.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import ru.ixvomex.workspace.beta.signInToStub
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.rememberNavController
import org.robolectric.Robolectric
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.ChatUserInfoViewModelFactory
import ru.ixvomex.workspace.beta.LocalUserState
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatUserInfoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A var so a test can restart the server on the same port.
     */
    private var server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val bob = workspace.addUser("bob", projectIds = listOf(project))
    private val carol = workspace.addUser("carol", projectIds = listOf(project))
    private val general = workspace.addStream(project, "general", listOf(alice.uuid, bob.uuid))
    private val design = workspace.addStream(project, "design", listOf(alice.uuid, bob.uuid, carol.uuid))
    private val random = workspace.addStream(project, "random", listOf(alice.uuid, carol.uuid))
    private val context = ApplicationProvider.getApplicationContext<Context>()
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

    private fun open(userId: String, name: String) =
        ChatUserInfoViewModelFactory(client, name, userId, null, null, events).create(ChatUserInfoViewModel::class.java)

    private suspend fun <T> await(flow: StateFlow<T>, condition: (T) -> Boolean): T =
        withTimeout(10_000) { flow.first(condition) }

    @Test
    fun profileShowsFieldsAndSharedChannelsAndCopiesAField() = runBlocking {
        val vm = open(carol.uuid, "carol")
        await(vm.profileLoading) { !it }
        val target = await(vm.user) { it != null }!!
        // The first field is expected to hold the display name.
        val fields = profileFields(target, vm.userName, vm.userEmail)
        assertEquals(target.displayableName(), fields.first().value)
        assertTrue(fields.any { it.value == target.username })
        // The expected set comes from the stub's own membership data rather than being hard-coded.
        val shared = listOf(general, design, random).filter { workspace.isMember(carol.uuid, it.uuid) }.map { it.uuid }.toSet()
        assertEquals(shared, vm.commonStreams.value.map { it.uuid }.toSet())

        val feedback = mutableStateOf<ProfileCopyFeedback?>(null)
        val field = fields.first { it.copyable }
        // Should put the value on the clipboard and report success through the feedback state.
        copyProfileValue(context, feedback, field.title, field.value)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(field.value, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(feedback.value!!.success)
    }

    @Test
    fun directChatOpensTheExistingOneOrStartsIt() = runBlocking {
        // An existing direct stream between alice and bob, which opening the chat with bob must
        // reuse.
        val direct = workspace.addStream(project, "bob", listOf(alice.uuid, bob.uuid), direct = true)
        val withBob = open(bob.uuid, "bob")
        await(withBob.profileLoading) { !it }
        withBob.openDirectChat()
        // directChatDestinations is read with first() under its own timeout, since await only
        // accepts a StateFlow.
        val existing = withTimeout(10_000) { withBob.directChatDestinations.first() }
        assertEquals(DirectChatDestination(direct.name, direct.uuid, direct.defaultTopicUuid!!), existing)

        val withCarol = open(carol.uuid, "carol")
        await(withCarol.profileLoading) { !it }
        // No direct stream with carol exists yet, so one is created with both users as members.
        withCarol.openDirectChat()
        val created = withTimeout(10_000) { withCarol.directChatDestinations.first() }
        assertTrue(workspace.isMember(carol.uuid, created.streamUuid))
        assertTrue(workspace.isMember(alice.uuid, created.streamUuid))
        assertEquals(null, withCarol.directChatError.value)
    }

    @Test
    fun aFailedProfileLoadShowsItsErrorWithRetryOnScreen() {
        val port = server.port
        // Stopped before the view model is created, so its first profile load fails.
        server.stop()
        val vm = open(carol.uuid, "carol")
        runBlocking { await(vm.profileError) { it != null } }
        // The screen is shown only after the error exists, so its text is on screen from the first
        // frame.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { CompositionLocalProvider(LocalUserState provides user) { ChatUserInfoScreen(vm, rememberNavController()) } }
        val error = vm.profileError.value!!
        compose.onNodeWithText(error).assertExists()
        server = WorkspaceStubServer(workspace, port).start()
        compose.onNodeWithText("Повторить").performClick()
        // Waits until the error text is gone after the retry. The checks that follow require
        // channels to be shown rather than the empty-channels text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(error)).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Общих каналов нет").assertDoesNotExist()
        runBlocking { await(vm.commonStreams) { it.isNotEmpty() } }
    }
}
