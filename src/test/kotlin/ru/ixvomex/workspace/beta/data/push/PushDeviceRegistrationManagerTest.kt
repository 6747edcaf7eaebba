/*
 * Tests push device registration for one signed-in account against a local WorkspaceStubServer,
 * and what the messaging service does with a received push. signIn signs alice in through a
 * UserViewModel. It builds a PushDeviceRegistrationManager from the local identity provider, a
 * remote data source over WorkspaceAPIClient and the token provider. Tests check that register
 * sends this device's token and encryption key, and that unregister deletes the registration once.
 * They also check that a push sealed for the device becomes one notification, whose intent names
 * the chat to open and whose channel follows the chosen sound.
 */
package ru.ixvomex.workspace.beta.data.push

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.UserViewModelFactory
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.WorkspaceNotificationSound
import ru.ixvomex.workspace.beta.data.WorkspaceNotificationSoundController
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PushDeviceRegistrationManagerTest {
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project))
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The identity and token providers are shared by the manager and the assertions, so expected
     * values come from the same sources the manager used.
     */
    private val identity = LocalPushDeviceIdentityProvider(context)
    private val tokens = FirebasePushRegistrationTokenProvider()
    private lateinit var manager: PushDeviceRegistrationManager

    @Before
    fun signIn() = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val user = userViewModel()
        // Tokens issued by the server's workspace for alice in this project are stored with the
        // account, so the server accepts requests made for account-1.
        val issued = workspace.issueTokens(alice.uuid, project)
        val account = WorkspaceAccount(
            accountId = "account-1", baseUrl = server.baseUrl, projectId = project, projectName = "Acme",
            email = null, userId = alice.uuid, login = "alice",
        )
        user.repo.addAccount(account, issued.accessToken, issued.refreshToken)
        // lateinit because the manager needs the signed-in user; every test runs after this setup.
        manager = PushDeviceRegistrationManager(identity, WorkspacePushDeviceRemoteDataSource(WorkspaceAPIClient(user)), tokens)
    }

    @After
    fun tearDown() {
        server.stop()
        Dispatchers.resetMain()
    }

    private fun userViewModel() = UserViewModelFactory(context).create(UserViewModel::class.java)

    @Test
    fun registrationSendsThisDevicesTokenAndKeyForTheAccount() = runBlocking {
        assertTrue(manager.register("account-1"))

        // The server's record must match the identity stored locally for the account: same user
        // and project, the current registration token, and the same key uuid and public key.
        val expected = identity.getOrCreateIdentity("account-1")
        val device = workspace.pushDevice(expected.registrationUuid)!!
        assertEquals(alice.uuid to project, device.userUuid to device.projectId)
        assertEquals(tokens.currentToken(), device.registrationToken)
        assertEquals(expected.keyUuid to expected.publicKey, device.encryption.keyUuid to device.encryption.publicKey)
    }

    @Test
    fun unregistrationDeletesTheAccountsRegistration() = runBlocking {
        manager.register("account-1")
        // The registration uuid is read after register, from the identity provider the manager
        // used.
        val registrationUuid = identity.getOrCreateRegistrationUuid("account-1")

        // The first unregister returns true and the device is gone from the server; a second call
        // for the same account returns false.
        assertTrue(manager.unregister("account-1", timeoutMillis = 5000))
        assertNull(workspace.pushDevice(registrationUuid))
        assertFalse(manager.unregister("account-1", timeoutMillis = 5000))
    }

    @Test
    fun pushSealedForThisDeviceBecomesANotificationThatOpensItsChat() = runBlocking {
        // POST_NOTIFICATIONS is granted so the service is allowed to post the notification.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The sound chosen in Settings (ProfileViewModelFactory's action).
        WorkspaceNotificationSoundController.activate(context, WorkspaceNotificationSound.PULSE)
        manager.register("account-1")
        val registrationUuid = identity.getOrCreateRegistrationUuid("account-1")
        // The payload names the server, chat key, topic, message id, title and body that the
        // notification and its intent must carry.
        val payload = """{"realm_url":"${server.baseUrl}","provider_chat_key":"stream-7","topic_name":"release",""" +
            """"workspace_message_id":42,"title":"Bob","body":"Build is green"}"""
        // The service is built and created through Robolectric, so onCreate has run before any
        // message arrives.
        val service = Robolectric.buildService(WorkspaceMessagingService::class.java).create().get()

        // The first push is sealed for this registration. The second is the same sealed push with
        // key_uuid replaced by another value.
        service.onMessageReceived(remoteMessage(workspace.sealedPush(registrationUuid, payload)!!))
        service.onMessageReceived(remoteMessage(workspace.sealedPush(registrationUuid, payload)!! + ("key_uuid" to "other-key")))

        // single() fails unless exactly one notification exists, so the push with the other key
        // uuid must not have produced one.
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val intent = shadowOf(notification.contentIntent).savedIntent
        // Rebuilds the navigation request from the content intent's extras, using -1 when the
        // message id is absent.
        val request = PushNavigationRequest.fromIntentFields(
            intent.getStringExtra(EXTRA_REALM_URL),
            intent.getStringExtra(EXTRA_PROVIDER_CHAT_KEY),
            intent.getStringExtra(EXTRA_TOPIC_NAME),
            intent.getIntExtra(EXTRA_WORKSPACE_MESSAGE_ID, -1),
        )
        assertEquals(PushNavigationRequest(server.baseUrl, "stream-7", "release", 42), request)
        assertEquals("Bob", notification.extras.getString("android.title"))
        // The channel id follows the sound activated above.
        assertEquals("messages_pulse", notification.channelId)
    }

    /**
     * Copies each data entry into a Bundle as a string and wraps it as a RemoteMessage, the form
     * onMessageReceived takes.
     */
    private fun remoteMessage(data: Map<String, String>) =
        RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })
}
