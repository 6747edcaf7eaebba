/*
 * Tests walk the sign-in flow against a stub server, from choosing the server through password,
 * one-time code and project choice to an active account. ChooseServerViewModel accepts the
 * address, and LoginViewModel moves through the CREDENTIALS, OTP and PROJECT phases. Its
 * LoginProcessState over a SavedStateHandle carries what survives process death. In setup the
 * server address is stored before the UserViewModel is built, and the build waits until the stored
 * access token is loaded. The stub user alice has a password, a one-time code and two projects.
 */
package ru.ixvomex.workspace.beta.modules.login

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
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
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.UserViewModelFactory
import ru.ixvomex.workspace.beta.data.ApiKeyRepository
import ru.ixvomex.workspace.beta.data.remote.ApiResult
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UsersRequest
import ru.ixvomex.workspace.beta.data.remote.performRequest
import ru.ixvomex.workspace.beta.modules.chooseserver.ChooseServerViewModel
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * JUnit makes a new instance for each test, so every test starts its own server and workspace.
     */
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val acme = workspace.addProject("Acme")
    private val other = workspace.addProject("Other")
    /**
     * Alice needs the password and the one-time code to reach the project step, and both projects
     * to choose between.
     */
    private val alice = workspace.addUser(
        "alice", password = "pw", projectIds = listOf(acme, other), fullName = "Alice A", otpCode = "123456",
    )
    private lateinit var user: UserViewModel
    private lateinit var client: WorkspaceAPIClient

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val context: Context = ApplicationProvider.getApplicationContext()
        // The server is chosen before the app's state starts, as on a later launch: a write while
        // that state's first reads run may go unseen by them.
        runBlocking { ApiKeyRepository(context).addBaseUrl(server.baseUrl) }
        user = newUserViewModel(context)
        // The client is built on the user view model, which supplies the server address and token
        // for its requests.
        client = WorkspaceAPIClient(user)
    }

    @After
    fun tearDown() {
        server.stop()
        Dispatchers.resetMain()
    }

    @Test
    fun serverCredentialsCodeAndProjectEndInAnActiveAccountOfThatProject() = runBlocking {
        // Bob is only in Other and carol only in Acme, so the user list below shows which project
        // the token belongs to.
        workspace.addUser("bob", projectIds = listOf(other))
        workspace.addUser("carol", projectIds = listOf(acme))
        val chooseServer = ChooseServerViewModel(client, user)
        // The address has surrounding spaces and a trailing slash, and the connect still succeeds.
        chooseServer.onAddressChange(" ${server.baseUrl}/ ")
        assertTrue(chooseServer.onConnectClick())

        val login = LoginViewModel(client, user, LoginProcessState(SavedStateHandle()))
        login.onLoginChange("alice")
        login.onPasswordChange("pw")
        // The first click sends the credentials and opens the OTP phase; the second sends the code
        // and lists the projects.
        login.onLoginClick()
        assertEquals(LoginPhase.OTP, login.phase.value)
        login.onOtpTextChange("123456")
        login.onLoginClick()
        assertEquals(listOf("Acme", "Other"), login.projects.value.map { it.name })
        login.onProjectSelected(other)
        // Confirming the selected project makes it the active account.
        login.onProjectConfirm()

        val account = user.repo.activeAccountFlow.first()!!
        assertEquals(
            listOf(server.baseUrl, other, "Other", alice.uuid, "alice", "Alice A"),
            listOf(account.baseUrl, account.projectId, account.projectName, account.userId, account.login, account.displayName),
        )
        // The stored token is the chosen project's: the active account sees that project's users.
        val users = client.performRequest<_, List<UserResponseData>>(UsersRequest())
        // Carol is missing and bob is present, so the token was issued for Other.
        assertEquals(listOf("alice", "bob"), (users as ApiResult.Success).value.map { it.username })
    }

    @Test
    fun emptyFieldsAreRefusedBeforeAnyRequest() = runBlocking {
        val login = LoginViewModel(client, user, LoginProcessState(SavedStateHandle()))

        // The first click has no login, the second no password; each sets its own message.
        login.onLoginClick()
        val noLogin = login.error.value
        login.onLoginChange("alice")
        login.onLoginClick()
        val noPassword = login.error.value

        assertEquals(listOf("Введите логин", "Введите пароль"), listOf(noLogin, noPassword))
        assertEquals(LoginPhase.CREDENTIALS, login.phase.value)
        // No IAM POST was sent, so both refusals happened before any request.
        assertTrue(server.requests.none { it.startsWith("POST /api/core/v1/iam/") })
    }

    @Test
    fun wrongPasswordAndWrongCodeEndOnTheirMessages() = runBlocking {
        val login = LoginViewModel(client, user, LoginProcessState(SavedStateHandle()))
        login.onLoginChange("alice")
        login.onPasswordChange("wrong")
        login.onLoginClick()
        // A wrong password keeps the phase at CREDENTIALS.
        assertEquals(LoginPhase.CREDENTIALS to "Неверный логин или пароль", login.phase.value to login.error.value)

        login.onPasswordChange("pw")
        login.onLoginClick()
        // The first click moves to OTP; the second, with no code typed, is refused with "Введите
        // одноразовый код".
        login.onLoginClick()
        assertEquals(LoginPhase.OTP to "Введите одноразовый код", login.phase.value to login.error.value)
        login.onOtpTextChange("000000")
        login.onLoginClick()
        // A wrong code keeps the phase at OTP.
        assertEquals(LoginPhase.OTP to "Неверный код", login.phase.value to login.error.value)

        // A wrong code leaves the challenge open for the right one.
        login.onOtpTextChange("123456")
        login.onLoginClick()
        assertEquals(LoginPhase.PROJECT, login.phase.value)
    }

    @Test
    fun backFromCodeAndFromProjectReturnsToCredentials() = runBlocking {
        val login = LoginViewModel(client, user, LoginProcessState(SavedStateHandle()))
        login.onLoginChange("alice")
        login.onPasswordChange("pw")
        login.onLoginClick()

        // Going back from the code keeps the login typed so far.
        login.onBackFromOtp()
        assertEquals(LoginPhase.CREDENTIALS to "alice", login.phase.value to login.login.value)

        login.onLoginClick()
        login.onOtpTextChange("123456")
        login.onLoginClick()
        login.onBackFromProject()
        assertEquals(LoginPhase.CREDENTIALS, login.phase.value)
        // Going back from the project step clears the project list and leaves no account active.
        assertTrue(login.projects.value.isEmpty())
        assertNull(user.activeAccountId.value)
    }

    @Test
    fun loginInterruptedByProcessDeathIsRestoredAtTheCredentials() = runBlocking {
        val savedState = SavedStateHandle()
        val beforeDeath = LoginViewModel(client, user, LoginProcessState(savedState))
        beforeDeath.onLoginChange("alice")
        beforeDeath.onPasswordChange("pw")
        beforeDeath.onLoginClick()
        assertEquals(LoginPhase.OTP, beforeDeath.phase.value)

        // Process death keeps only what the saved state holds; the view model is made anew.
        val saved = savedState.keys().associateWith { savedState.get<Any>(it) }
        // The password is never written to the saved state.
        assertFalse("pw" in saved.values)
        val restoredState = LoginProcessState(SavedStateHandle(saved))
        val restored = LoginViewModel(client, user, restoredState)

        // The restored view model starts at the credentials with the login kept, an empty password
        // and a message asking for the password again.
        assertEquals(
            listOf(LoginPhase.CREDENTIALS, "alice", "", "Вход был прерван. Введите пароль ещё раз."),
            listOf(restored.phase.value, restored.login.value, restored.password.value, restored.error.value),
        )
        restored.onPasswordChange("pw")
        restored.onLoginClick()
        restored.onOtpTextChange("123456")
        restored.onLoginClick()
        restored.onProjectConfirm()
        // Confirming before a project is selected is refused with "Выберите проект".
        assertEquals("Выберите проект", restored.error.value)
        restored.onProjectSelected(acme)
        restored.onProjectConfirm()
        assertEquals(alice.uuid, user.repo.activeAccountFlow.first()?.userId)
        // Once sign-in completes, the saved state no longer holds anything to restore.
        assertNull(restoredState.restore())
    }

    /** Returns once the stored state is loaded, as the app's screen waits for it before any action. */
    private fun newUserViewModel(context: Context): UserViewModel =
        UserViewModelFactory(context).create(UserViewModel::class.java)
            .also { runBlocking { it.isAccessTokenLoaded.first { loaded -> loaded } } }
}
