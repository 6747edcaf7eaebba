/*
 * Tests DraftsViewModel and DraftsScreen with drafts seeded directly into the conversation state
 * store, alongside a stub server that keeps server-side copies. draftsOf writes the states and
 * only then creates the view model, so its first load lists them. onPlans runs one action on the
 * team › plans item and waits for it to finish. Tests then compare the list, the stored state and
 * the stub's drafts. Screen tests host DraftsScreen in a NavHost, so opening a draft can be
 * observed through the route it navigates to.
 */
package ru.ixvomex.workspace.beta.modules.drafts

import ru.ixvomex.workspace.beta.signInToStub
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.ChatViewModelFactory
import ru.ixvomex.workspace.beta.DraftsViewModelFactory
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.PersistedComposerDraft
import ru.ixvomex.workspace.beta.data.PersistedConversationState
import ru.ixvomex.workspace.beta.data.PersistedDraftSyncStatus
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class DraftsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val team = workspace.addStream(project, "team", listOf(alice.uuid))
    private val plans = workspace.addTopic(team.uuid, "plans")
    /**
     * No topic is added to ops, so its draft state carries only the stream.
     */
    private val ops = workspace.addStream(project, "ops", listOf(alice.uuid))
    /**
     * The storage key of a topic conversation: stream uuid, a slash, topic uuid.
     */
    private val plansKey = "${team.uuid}/${plans.uuid}"
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var user: UserViewModel
    private lateinit var client: WorkspaceAPIClient
    private lateinit var events: EventsRepository
    private lateinit var chatVm: ChatViewModel

    @Before
    fun signIn(): Unit = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val signedIn = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
        user = signedIn.user
        client = signedIn.client
        events = signedIn.events
        // DraftsScreen needs a ChatViewModel alongside the drafts view model.
        chatVm = ChatViewModelFactory(client, user, events, user.conversationStateStore).create(ChatViewModel::class.java)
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

    /** Stores a draft as the conversation of team › plans would, and lists the drafts. */
    private fun draftsOf(vararg states: Pair<String, PersistedConversationState>): DraftsViewModel = runBlocking {
        // States are written before the view model exists, so its first load already sees them.
        states.forEach { (key, state) -> user.conversationStateStore.write("account-1", key, state) }
        DraftsViewModelFactory(client, user, user.conversationStateStore, context).create(DraftsViewModel::class.java)
            .also { vm -> await(vm.uiState) { !it.isLoading } }
    }

    /**
     * updatedAtMillis 2 is later than the ops draft's 1.
     */
    private fun plansDraft(text: String, status: PersistedDraftSyncStatus, serverUuid: String? = null, serverTag: String? = null) =
        plansKey to PersistedConversationState(
            team.uuid, plans.uuid, "team", "plans", draft = PersistedComposerDraft(text),
            draftSyncStatus = status, serverDraftUuid = serverUuid, serverEntityTag = serverTag, updatedAtMillis = 2,
        )

    /**
     * Returns null once the conversation state has been removed.
     */
    private fun stored() = runBlocking { user.conversationStateStore.read("account-1", plansKey) }

    /** Runs an action on the plans draft and waits until it is done. */
    private fun DraftsViewModel.onPlans(action: DraftsViewModel.(DraftListItem) -> Unit): DraftsUiState = runBlocking {
        // Fails if the list has no plans item or more than one.
        action(uiState.value.items.single { it.key == plansKey })
        await(uiState) { it.busyKeys.isEmpty() }
    }

    private fun showDrafts(vm: DraftsViewModel, onOpened: (ChatFlow.ChatDialog) -> Unit) {
        // Opening a draft navigates to ChatFlow.ChatDialog, and that destination hands its decoded
        // route to onOpened instead of showing a chat.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            val nav = rememberNavController()
            NavHost(nav, startDestination = ChatFlow.Drafts) {
                composable<ChatFlow.Drafts> { DraftsScreen(vm, chatVm, nav) }
                composable<ChatFlow.ChatDialog> { onOpened(it.toRoute()) }
            }
        }
    }

    @Test
    fun draftsOfTwoConversationsAreListedAndOneOpensWithItsDraft() {
        val vm = draftsOf(
            plansDraft("Release notes", PersistedDraftSyncStatus.LOCAL),
            ops.uuid to PersistedConversationState(ops.uuid, chatName = "ops", draft = PersistedComposerDraft("Ping ops"), updatedAtMillis = 1),
        )
        var opened: ChatFlow.ChatDialog? = null
        showDrafts(vm) { opened = it }

        compose.onNodeWithText("team › plans").assertExists()
        compose.onNodeWithText("Ping ops").assertExists()
        compose.onNodeWithText("Release notes").performClick()
        compose.waitUntil(10_000) { opened != null }

        // The route carries the plans key as its draft storage slot, so the dialog reads the same
        // stored draft.
        assertEquals(ChatFlow.ChatDialog("team", team.uuid, "plans", plans.uuid, false, null, draftStorageSlot = plansKey), opened)
        assertEquals("Release notes", runBlocking { user.conversationStateStore.read("account-1", opened!!.draftStorageSlot!!) }?.draft?.text)
    }

    @Test
    fun deleteRemovesTheDraftHereAndOnTheServer() {
        // The server copy that the SAVED local draft points to by uuid and entity tag.
        val remote = workspace.drafts.add(alice.uuid, team.uuid, plans.uuid, "Release notes")
        val vm = draftsOf(plansDraft("Release notes", PersistedDraftSyncStatus.SAVED, remote.uuid, remote.entityTag))

        val state = vm.onPlans { deleteDraft(it) }

        assertTrue(state.items.isEmpty())
        assertNull(stored())
        assertTrue(workspace.drafts.of(alice.uuid).isEmpty())
    }

    @Test
    fun aFailedSyncShowsRetryAndRetrySendsIt() {
        val vm = draftsOf(plansDraft("Release notes", PersistedDraftSyncStatus.FAILED))
        showDrafts(vm) {}
        // Set after the screen is shown, so only the retry below meets the unavailable server.
        workspace.drafts.unavailable = true

        compose.onNodeWithText("Повторить").performClick()
        compose.waitUntil(10_000) { vm.uiState.value.busyKeys.isEmpty() }
        compose.onNodeWithText("Не удалось сохранить черновик").assertExists()
        assertEquals(PersistedDraftSyncStatus.FAILED, stored()?.draftSyncStatus)

        workspace.drafts.unavailable = false
        compose.onNodeWithText("Повторить").performClick()
        // The second retry reaches the server, and the stored status moves to SAVED.
        compose.waitUntil(10_000) { stored()?.draftSyncStatus == PersistedDraftSyncStatus.SAVED }

        val remote = workspace.drafts.of(alice.uuid).single()
        assertEquals("Release notes" to plans.uuid, remote.payload.content to remote.topicUuid)
        // The stored uuid and tag now follow the draft the server created.
        assertEquals(remote.uuid to remote.entityTag, stored()?.let { it.serverDraftUuid to it.serverEntityTag })
    }

    /** A draft changed here whose save failed, while another device changed the server's copy. */
    private fun conflicted(): DraftsViewModel {
        val remote = workspace.drafts.add(alice.uuid, team.uuid, plans.uuid, "Release notes")
        // The local draft keeps the tag read before the server copy is edited below, so the retry
        // must report a conflict that carries the server's text.
        val vm = draftsOf(plansDraft("Mine", PersistedDraftSyncStatus.FAILED, remote.uuid, remote.entityTag))
        workspace.drafts.edit(remote.uuid, "Theirs")
        vm.onPlans { retryDraft(it) }
        assertEquals("Theirs", stored()?.takeIf { it.draftSyncStatus == PersistedDraftSyncStatus.CONFLICT }?.draftConflict?.serverContent)
        return vm
    }

    @Test
    fun aConflictResolvedWithTheServerVersionTakesItsText() {
        // Taking the server version changes the local text and tag to match the server.
        conflicted().onPlans { acceptServerVersion(it) }

        val remote = workspace.drafts.of(alice.uuid).single()
        assertEquals("Theirs", remote.payload.content)
        assertEquals(Triple("Theirs", PersistedDraftSyncStatus.SAVED, remote.entityTag), stored()?.let { Triple(it.draft.text, it.draftSyncStatus, it.serverEntityTag) })
    }

    @Test
    fun aConflictResolvedWithTheLocalVersionWritesItToTheServer() {
        // Keeping the local version overwrites the server copy, and the stored tag follows the new
        // server tag.
        conflicted().onPlans { keepLocalVersion(it) }

        val remote = workspace.drafts.of(alice.uuid).single()
        assertEquals("Mine", remote.payload.content)
        assertEquals(Triple("Mine", PersistedDraftSyncStatus.SAVED, remote.entityTag), stored()?.let { Triple(it.draft.text, it.draftSyncStatus, it.serverEntityTag) })
    }
}
