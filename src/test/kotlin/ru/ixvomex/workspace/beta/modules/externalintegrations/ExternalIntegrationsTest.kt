/*
 * Robolectric tests drive the external-integrations view model against an in-process stub server,
 * checking both its flows and the stub's own state and request log. Each test gets a fresh stub
 * workspace with two projects and the user alice in both. signIn may first grant her
 * provider-admin rights, then builds the view model and waits until it has loaded and shows an
 * active account. Actions go through act, which waits until activeAction is null again. The Main
 * dispatcher is set before each test and reset after the server stops.
 */
package ru.ixvomex.workspace.beta.modules.externalintegrations

import ru.ixvomex.workspace.beta.signInToStub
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
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.ExternalIntegrationsViewModelFactory
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalAccountSelectionMode
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalBridgeInstanceAction
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalHistoryDepth
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderLimits
import ru.ixvomex.workspace.beta.data.remote.dto.ExternalProviderSuspensionAction
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ExternalIntegrationsTest {
    /**
     * JUnit makes a new instance for each test, so every test starts its own server with an empty
     * workspace.
     */
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    /**
     * Seeds chats, failed operations and bridge instances on the server side, and reads back their
     * status after an action.
     */
    private val externals = workspace.externals
    private val project = workspace.addProject("Acme")
    private val otherProject = workspace.addProject("Other")
    /**
     * Alice belongs to both projects, so a chat selected into otherProject can later be moved into
     * project.
     */
    private val alice = workspace.addUser("alice", projectIds = listOf(project, otherProject))
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set only by signIn, so every test must call it before touching the view model.
     */
    private lateinit var viewModel: ExternalIntegrationsViewModel

    @Before
    fun setUp() {
        // An unconfined dispatcher runs the view model's Main coroutines eagerly on the calling
        // thread, so state changes are visible without advancing a scheduler.
        Dispatchers.setMain(UnconfinedTestDispatcher())
    }

    @After
    fun tearDown() {
        server.stop()
        Dispatchers.resetMain()
    }

    private fun signIn(admin: Boolean = false) = runBlocking {
        // The admin right is granted before the session starts, so the first load already reports
        // ADMIN access and lists bridge instances.
        if (admin) externals.providerAdmins += alice.uuid
        val signedIn = signInToStub(context, server, project, "Acme", alice.uuid, "alice")
        val user = signedIn.user
        val client = signedIn.client
        val events = signedIn.events
        viewModel = ExternalIntegrationsViewModelFactory(user, client, events).create(ExternalIntegrationsViewModel::class.java)
        // Both waits are bounded at ten seconds, so a load that never finishes fails the test with
        // a timeout instead of hanging it.
        withTimeout(10_000) { viewModel.loadStatus.first { it == ExternalIntegrationsLoadStatus.LOADED } }
        withTimeout(10_000) { viewModel.activeAccount.first { it != null } }
    }

    /** Runs one action of the view model and waits until it and the reload after it are done. */
    private suspend fun act(action: ExternalIntegrationsViewModel.() -> Unit) {
        // The wait passes as soon as activeAction is null, so it also returns when an action never
        // sets it.
        viewModel.action()
        withTimeout(10_000) { viewModel.activeAction.first { it == null } }
    }

    private suspend fun connect(email: String = "alice@zulip.example") = act {
        createAccount("https://Zulip.Example/", email, " key-123 ", ExternalAccountSelectionMode.SELECTED, ExternalHistoryDepth.RECENT)
    }

    @Test
    fun aConnectedAccountIsListedWithItsChatsAndAChatIsSelectedAndMoved() = runBlocking {
        signIn()
        connect()
        // single fails the test unless exactly one account is listed.
        val account = viewModel.accounts.value.single()
        assertEquals("https://zulip.example", account.settings.serverUrl)
        assertEquals("alice@zulip.example", account.settings.email)
        assertEquals("Аккаунт подключён", viewModel.notice.value)

        // Chats added on the server stay unseen by the view model until refresh reloads them.
        val general = externals.addChat(account.uuid, "general")
        val design = externals.addChat(account.uuid, "design")
        viewModel.refresh()
        withTimeout(10_000) { viewModel.chats.first { it[account.uuid]?.size == 2 } }

        // The chat is looked up again on each call, so it reflects the latest reload rather than
        // an object captured before an action.
        fun chat(uuid: String) = viewModel.chats.value.getValue(account.uuid).first { it.uuid == uuid }

        act { selectChat(chat(general)) }
        assertEquals(project, chat(general).projectId)
        act { deselectChat(chat(general)) }
        assertNull(chat(general).projectId)

        // Another client selects "design" into the other project; here it is moved with its entity tag.
        externals.assignChat(alice.uuid, design, "select", otherProject, null)
        viewModel.refresh()
        // The move must start only after the reload shows design in otherProject, or moveChatHere
        // would act on the old assignment.
        withTimeout(10_000) { viewModel.chats.first { chats -> chats[account.uuid]?.any { it.uuid == design && it.projectId == otherProject } == true } }
        act { moveChatHere(chat(design)) }
        assertEquals("Чат перенесён в этот проект", viewModel.notice.value)
        assertEquals(project, chat(design).projectId)
        // server.requests records each call as method and path, which shows the move went through
        // the move action's invoke endpoint.
        assertTrue(server.requests.contains("POST /api/workspace/v1/messenger/external_chats/$design/actions/move/invoke"))
    }

    @Test
    fun failedOperationsAreRetriedWithConfirmationWhenAskedAndDiscarded() = runBlocking {
        signIn()
        connect()
        val account = viewModel.accounts.value.single()
        // The first operation retries freely, the second needs confirmation and the third is
        // discarded.
        val plain = externals.addFailedOperation(account.uuid, "timeout")
        val risky = externals.addFailedOperation(account.uuid, "unknown outcome", retryRequiresConfirmation = true)
        val dropped = externals.addFailedOperation(account.uuid, "rejected")
        viewModel.refresh()
        withTimeout(10_000) { viewModel.failedOperations.first { it.size == 3 } }
        // Both lists are searched because a retried operation leaves the failed list and appears
        // among the pending ones.
        fun op(uuid: String) = (viewModel.failedOperations.value + viewModel.pendingOperations.value).first { it.uuid == uuid }

        act { retryOperation(op(plain), false) }
        assertEquals("pending", externals.operationStatus(plain))

        // Retrying without confirmation leaves the risky operation failed and puts an error that
        // mentions "confirm".
        act { retryOperation(op(risky), false) }
        assertEquals("failed", externals.operationStatus(risky))
        assertTrue(viewModel.error.value!!.contains("confirm"))
        act { retryOperation(op(risky), true) }
        assertEquals("pending", externals.operationStatus(risky))

        act { discardOperation(op(dropped)) }
        assertNull(externals.operationStatus(dropped))
        // Only the two retried operations remain, both pending; the discarded one is gone from the
        // server.
        assertEquals(setOf(plain, risky), viewModel.pendingOperations.value.map { it.uuid }.toSet())
        assertTrue(viewModel.failedOperations.value.isEmpty())
    }

    @Test
    fun theAdminEditsThePolicySuspendsTheProviderAndActsOnABridge() = runBlocking {
        // The instances are created before sign-in so the admin load lists them, in the order they
        // were added.
        val failed = externals.addBridgeInstance("failed")
        val running = externals.addBridgeInstance("running")
        signIn(admin = true)
        assertEquals(ExternalProviderAdminAccess.ADMIN, viewModel.adminAccess.value)
        assertEquals(listOf(failed, running), viewModel.bridgeInstances.value!!.map { it.uuid })

        act { updateProviderPolicy(true, ExternalProviderLimits(3, 7), null) }
        assertEquals(ExternalProviderLimits(3, 7), viewModel.providerPolicy.value!!.limits)

        val instance = viewModel.bridgeInstances.value!!.first { it.uuid == running }
        // The revision is sent with the action; the pause gives the instance a new revision on the
        // server.
        act { confirmBridgeInstanceAction(instance.uuid, instance.revision, ExternalBridgeInstanceAction.PAUSE.path) }
        assertEquals("paused", viewModel.bridgeInstances.value!!.first { it.uuid == running }.status)
        // Staged against the old revision: refused without a call.
        viewModel.confirmBridgeInstanceAction(instance.uuid, instance.revision, ExternalBridgeInstanceAction.RESUME.path)
        // The conflict message is set at once, as the refused call makes no request to wait for.
        assertEquals("Данные изменились на сервере. Список обновлён, повторите действие.", viewModel.adminError.value)

        act { changeProviderSuspension(ExternalProviderSuspensionAction.SUSPEND) }
        assertEquals("suspended", viewModel.providerHealth.value!!.status)
        // Suspending the provider also turns the owner's integration access to DENIED.
        assertEquals(ExternalOwnerIntegrationAccess.DENIED, viewModel.ownerAccess.value)
    }

    @Test
    fun aUserWhoIsNoAdminSeesNoAdminSection() = runBlocking {
        signIn(admin = false)
        assertEquals(ExternalProviderAdminAccess.NOT_ADMIN, viewModel.adminAccess.value)
        assertEquals(ExternalOwnerIntegrationAccess.ALLOWED, viewModel.ownerAccess.value)
        // Without admin rights no provider policy is loaded.
        assertNull(viewModel.providerPolicy.value)
    }

    @Test
    fun aStaleEntityTagGivesTheConflictMessageAndTheNextTryWorks() = runBlocking {
        signIn()
        connect()
        val account = viewModel.accounts.value.single()
        // Touching the account on the server changes its entity tag, so the copy held by the view
        // model goes stale.
        externals.touchAccount(account.uuid)

        act { updateAccountSettings(account, ExternalAccountSelectionMode.ALL, ExternalHistoryDepth.FULL) }
        assertEquals("Данные изменились на сервере. Список обновлён, повторите действие.", viewModel.error.value)
        // The refused update leaves the setting at SELECTED, as it was on connect.
        assertEquals(ExternalAccountSelectionMode.SELECTED, viewModel.accounts.value.single().settings.selectionMode)

        // The account is taken from the reloaded list, so it carries the new entity tag.
        act { updateAccountSettings(viewModel.accounts.value.single(), ExternalAccountSelectionMode.ALL, ExternalHistoryDepth.FULL) }
        assertNull(viewModel.error.value)
        assertEquals(ExternalAccountSelectionMode.ALL, viewModel.accounts.value.single().settings.selectionMode)
    }

    @Test
    fun emptyOrMalformedFieldsAreRefusedBeforeSending() = runBlocking {
        signIn(admin = true)
        // The request count taken here must be unchanged at the end, which proves each invalid
        // input was refused locally.
        val before = server.requests.size
        // The four attempts have, in turn, an empty server URL, an http scheme, an email without
        // an at sign and a key containing a space.
        act { createAccount("", "alice@zulip.example", "key", ExternalAccountSelectionMode.ALL, ExternalHistoryDepth.NONE) }
        act { createAccount("http://zulip.example", "alice@zulip.example", "key", ExternalAccountSelectionMode.ALL, ExternalHistoryDepth.NONE) }
        act { createAccount("https://zulip.example", "not-an-email", "key", ExternalAccountSelectionMode.ALL, ExternalHistoryDepth.NONE) }
        act { createAccount("https://zulip.example", "alice@zulip.example", "two words", ExternalAccountSelectionMode.ALL, ExternalHistoryDepth.NONE) }
        // Only the start of the error standing after the last attempt is checked.
        assertTrue(viewModel.error.value!!.startsWith("Укажите адрес сервера"))
        // The first policy has a zero first limit; the second has valid limits but an entry that
        // is not a certificate.
        act { updateProviderPolicy(true, ExternalProviderLimits(0, 5), null) }
        act { updateProviderPolicy(true, ExternalProviderLimits(5, 5), listOf("not a certificate")) }
        assertTrue(viewModel.adminError.value!!.startsWith("Лимиты"))

        assertEquals(before, server.requests.size)
        // No account was created by any refused attempt.
        assertTrue(viewModel.accounts.value.isEmpty())
    }
}
