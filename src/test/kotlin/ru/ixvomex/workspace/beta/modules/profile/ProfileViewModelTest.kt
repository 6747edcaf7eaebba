/*
 * Exercises ProfileViewModel against a WorkspaceStubServer that holds two stored accounts. After
 * each action it checks the view model's flows and also the state of the server, the repositories
 * and the UserViewModel. signIn stores bob as account-2 and alice as account-1, then builds the
 * UserViewModel, the API client and the push manager on top of that stored state. It writes
 * attachment cache files for both accounts and only then creates the view model. Most tests run
 * one action and wait for it with awaitAction. JUnit builds a new instance for each test, so every
 * test gets a fresh server, project and set of users.
 */
package ru.ixvomex.workspace.beta.modules.profile

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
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
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.ProfileViewModelFactory
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.UserViewModelFactory
import ru.ixvomex.workspace.beta.data.ApiKeyRepository
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.WorkspaceNotificationSound
import ru.ixvomex.workspace.beta.data.WorkspaceNotificationSoundController
import ru.ixvomex.workspace.beta.data.accountAttachmentCacheDirectory
import ru.ixvomex.workspace.beta.data.accountAttachmentCacheSizeBytes
import ru.ixvomex.workspace.beta.data.push.FirebasePushRegistrationTokenProvider
import ru.ixvomex.workspace.beta.data.push.LocalPushDeviceIdentityProvider
import ru.ixvomex.workspace.beta.data.push.PushDeviceRegistrationManager
import ru.ixvomex.workspace.beta.data.push.WorkspacePushDeviceRemoteDataSource
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ProfileViewModelTest {
    /**
     * The server starts when the instance is built, so every field below can add data to it
     * straight away; tearDown stops it.
     */
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    /**
     * Only alice has an avatar, so the avatar test can see the value change to null.
     */
    private val alice = workspace.addUser(
        "alice", projectIds = listOf(project), fullName = "Alice Adams", avatar = "urn:gravatar:0a1b2c",
    )
    private val bob = workspace.addUser("bob", projectIds = listOf(project), fullName = "Bob Brown")
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val identity = LocalPushDeviceIdentityProvider(context)
    private lateinit var user: UserViewModel
    private lateinit var pushManager: PushDeviceRegistrationManager
    private lateinit var viewModel: ProfileViewModel

    @Before
    fun signIn() = runBlocking {
        // With the unconfined dispatcher as Main, coroutines sent to Dispatchers.Main run at once
        // on the calling thread; resetMain in tearDown undoes this for the next test.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // The accounts are stored before the app's state starts, as on a later launch: a write while
        // that state's first reads run may go unseen by them.
        val repository = ApiKeyRepository(context)
        // account-1 is stored last, so it is the active one.
        for ((id, member) in listOf("account-2" to bob, "account-1" to alice)) {
            // Each member gets tokens issued by the server for this project, so every stored
            // account can make authorised calls.
            val tokens = workspace.issueTokens(member.uuid, project)
            val account = WorkspaceAccount(
                accountId = id, baseUrl = server.baseUrl, projectId = project, projectName = "Acme",
                email = null, userId = member.uuid, login = member.username,
            )
            repository.addAccount(account, tokens.accessToken, tokens.refreshToken)
        }
        user = UserViewModelFactory(context).create(UserViewModel::class.java)
        val client = WorkspaceAPIClient(user)
        pushManager = PushDeviceRegistrationManager(identity, WorkspacePushDeviceRemoteDataSource(client), FirebasePushRegistrationTokenProvider())
        // account-1's directory gets 300 + 200 = 500 bytes, and account-2's gets 70. Only the
        // first write to each directory creates it with mkdirs.
        File(accountAttachmentCacheDirectory(context.cacheDir, "account-1").apply { mkdirs() }, "a.bin").writeBytes(ByteArray(300))
        File(accountAttachmentCacheDirectory(context.cacheDir, "account-1"), "b.bin").writeBytes(ByteArray(200))
        File(accountAttachmentCacheDirectory(context.cacheDir, "account-2").apply { mkdirs() }, "c.bin").writeBytes(ByteArray(70))
        // The view model is created last, so the accounts, the client, the push manager and the
        // cache files all exist before it starts.
        viewModel = ProfileViewModelFactory(user, client, pushManager, context).create(ProfileViewModel::class.java)
    }

    @After
    fun tearDown() {
        server.stop()
        Dispatchers.resetMain()
    }

    /**
     * Returns the first value that matches predicate. withTimeout throws after 10 seconds, which
     * fails the test instead of letting it hang.
     */
    private suspend fun <T> Flow<T>.await(predicate: (T) -> Boolean): T = withTimeout(10_000) { first(predicate) }

    /**
     * Returns once actionInProgress emits false and then asserts that the action left no error. A
     * failed action fails here instead of in a later, less clear assertion.
     */
    private suspend fun awaitAction() {
        viewModel.actionInProgress.await { !it }
        assertNull(viewModel.actionError.value)
    }

    @Test
    fun profileShowsTheSignedInUserFromTheStandIn() = runBlocking {
        // The user loads asynchronously, so the test waits for the first non-null value before
        // reading it.
        val shown = viewModel.user.await { it != null }!!

        assertEquals(alice.uuid to "Alice Adams", shown.uuid to shown.displayableName())
        // alice has set no status, so her presence is expected to show as online.
        assertEquals(ProfilePresencePresentation("В сети", ProfilePresenceTone.ONLINE), profilePresence(shown))
        assertEquals(alice.uuid, user.userData?.uuid)
    }

    @Test
    fun settingPresenceAndResettingTheAvatarChangeTheServersUser() = runBlocking {
        // This waits for the server's avatar to show up first, so the null check after resetAvatar
        // shows a real change rather than a user that has not loaded yet.
        viewModel.user.await { it?.avatar == alice.avatar }

        // The blank emoji is expected to reach the server as null, and the padded text trimmed to
        // "In a meeting", as the Triple below checks.
        viewModel.setPresence("busy", " ", "  In a meeting ")
        awaitAction()
        val busy = workspace.user(alice.uuid)!!
        assertEquals(Triple("busy", null, "In a meeting"), Triple(busy.status, busy.statusEmoji, busy.statusText))
        assertEquals(ProfilePresencePresentation("In a meeting", ProfilePresenceTone.BUSY), profilePresence(viewModel.user.value!!))

        // The avatar reset must reach three places: the server's user, the view model's user and
        // UserViewModel.userData.
        viewModel.resetAvatar()
        awaitAction()
        assertNull(workspace.user(alice.uuid)!!.avatar)
        assertNull(viewModel.user.value!!.avatar)
        assertNull(user.userData!!.avatar)
    }

    @Test
    fun priorityTogglesAreKeptPerAccount() = runBlocking {
        // Each toggle is awaited through uiPreferences before the next step, so it has been
        // applied before the active account changes.
        viewModel.setPrioritizePersonalUnread(true)
        viewModel.uiPreferences.await { it.prioritizePersonalUnread }
        viewModel.switchAccount("account-2")
        awaitAction()
        viewModel.setPrioritizeUnmutedUnreadChannels(true)
        viewModel.uiPreferences.await { it.prioritizeUnmutedUnreadChannels }

        // Both accounts are read straight from the repository by account id. account-1 keeps only
        // the personal toggle, and account-2 keeps only the channel toggle.
        val preferences = user.uiPreferencesRepository
        val first = preferences.preferencesFlow("account-1").first()
        assertEquals(true to false, first.prioritizePersonalUnread to first.prioritizeUnmutedUnreadChannels)
        val second = preferences.preferencesFlow("account-2").first()
        assertEquals(false to true, second.prioritizePersonalUnread to second.prioritizeUnmutedUnreadChannels)
    }

    @Test
    fun cacheSizeCountsTheAccountsFilesAndClearingEmptiesIt() = runBlocking {
        // The size counts only the active account-1's files, 300 + 200 = 500. account-2's 70 bytes
        // are left out.
        assertEquals(500L, viewModel.cacheSizeBytes.await { it != null })

        viewModel.clearCache()
        awaitAction()

        assertEquals(0L, viewModel.cacheSizeBytes.value)
        // Clearing removes account-1's whole directory, not just its files, while account-2's 70
        // bytes stay untouched.
        assertFalse(accountAttachmentCacheDirectory(context.cacheDir, "account-1").exists())
        assertEquals(70L, accountAttachmentCacheSizeBytes(context.cacheDir, "account-2"))
    }

    @Test
    fun addingAnAccountLeadsToSignInAndKeepsTheFirst() = runBlocking {
        viewModel.addAccount()
        awaitAction()

        // Adding an account drops the active credentials, which leads to sign-in, but both stored
        // accounts stay in their stored order.
        assertNull(user.repo.activeCredentialSnapshot().ownerKey)
        assertNull(user.accessToken.value)
        assertEquals(listOf("account-2", "account-1"), user.accounts.await { it.size == 2 }.map { it.accountId })
    }

    @Test
    fun switchingAccountsShowsTheOtherAccountsUserAndCache() = runBlocking {
        // Waiting for alice first means the switch is seen as a change away from her.
        viewModel.user.await { it?.uuid == alice.uuid }

        viewModel.switchAccount("account-2")
        awaitAction()

        // After the switch, bob's user and account-2's 70-byte cache are shown, and
        // UserViewModel's active account follows.
        assertEquals("Bob Brown", viewModel.user.value?.displayableName())
        assertEquals(70L, viewModel.cacheSizeBytes.value)
        assertEquals("account-2", user.activeAccountId.value)
    }

    @Test
    fun signingOutDeletesThePushRegistrationAndTheAccount() = runBlocking {
        // The push device is registered on the server first, so signOut has a registration to
        // delete; its uuid is read back to look it up afterwards.
        pushManager.register("account-1")
        val registrationUuid = identity.getOrCreateRegistrationUuid("account-1")

        viewModel.signOut()
        awaitAction()

        assertNull(workspace.pushDevice(registrationUuid))
        // Only account-1 is removed, and account-2 stays stored.
        assertEquals(listOf("account-2"), user.accounts.await { it.size == 1 }.map { it.accountId })
    }

    @Test
    fun chosenNotificationSoundGetsTheMessagesChannelAndIsShown() = runBlocking {
        viewModel.selectNotificationSound(WorkspaceNotificationSound.GLASS)
        awaitAction()

        assertEquals(WorkspaceNotificationSound.GLASS, viewModel.notificationSound.value)
        assertEquals(WorkspaceNotificationSound.GLASS, WorkspaceNotificationSoundController.selected(context))
        // Exactly one notification channel exists. Its id carries the sound's name, and its sound
        // URI ends in the raw resource id of GLASS.
        val channel = context.getSystemService(NotificationManager::class.java)!!.notificationChannels.single()
        assertEquals("messages_glass", channel.id)
        assertEquals(WorkspaceNotificationSound.GLASS.rawResource.toString(), channel.sound.lastPathSegment)
    }
}
