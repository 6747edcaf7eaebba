/*
 * Robolectric tests that start MainActivity against a local WorkspaceStubServer and check account
 * storage and account switching. Each test instance seeds two projects with one user and one
 * stream each, so signing into each project gives a separate account. signIn registers the server
 * URL before the shared signInOnScreen helper runs, and the empty compose rule then drives
 * whatever activity launch built. tearDown takes the activity through to destroy before it stops
 * the server.
 */
package ru.ixvomex.workspace.beta

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import ru.ixvomex.workspace.stub.WorkspaceStubServer

/** The app start with its stores, and the accounts around a sign-in and a session's end, from the app's own activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class AccountsAppTest {
    /**
     * createEmptyComposeRule launches nothing; the activity comes from launch, and the rule finds
     * its compositions.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit builds a new instance for each test, so each test gets its own started server and
     * seeded workspace; tearDown stops it.
     */
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val acme = workspace.addProject("Acme")
    private val globex = workspace.addProject("Globex")
    private val alice = workspace.addUser("alice", projectIds = listOf(acme))
    private val bob = workspace.addUser("bob", projectIds = listOf(globex))
    private val general = workspace.addStream(acme, "general", listOf(alice.uuid))
    private val sales = workspace.addStream(globex, "sales", listOf(bob.uuid))
    /**
     * Set by launch so tearDown can finish the last activity; stays null when a test never
     * launches one.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().also { controller = it }.get()

    /** Stores [userUuid]'s account of [projectId] as a sign-in does (the server chosen first) and makes it active. */
    private fun signIn(activity: MainActivity, userUuid: String, projectId: String, name: String): String {
        // The base URL is added first because the sign-in expects a chosen server. runBlocking
        // waits for the repository write to finish before the on-screen steps begin.
        runBlocking { userViewModelOf(activity).repo.addBaseUrl(server.baseUrl) }
        return signInOnScreen(activity, server, userUuid, projectId, name, name, name)
    }

    /**
     * Polls for up to 15 seconds until a node has exactly this text; on timeout waitUntil throws,
     * which fails the test.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aBrokenAccountStoreShowsTheStorageError() {
        // Before the app starts, this writes four bytes that don't form a valid preferences file
        // where the accounts DataStore reads, creating the folder first.
        context.preferencesDataStoreFile("workspace_accounts").apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(-1, -1, -1, -1))
        launch()
        waitForText(STORAGE_ERROR)
    }

    @Test
    fun aBrokenCredentialKeyShowsTheStorageError() {
        // commit() writes synchronously, so the broken keyset is in place before launch reads it.
        context.getSharedPreferences("workspace_credentials_keyset", Context.MODE_PRIVATE).edit().putString("keyset", "ffff").commit()
        launch()
        waitForText(STORAGE_ERROR)
    }

    @Test
    fun backThenASecondStartShowsTheSignedInHome() {
        val first = launch()
        signIn(first, alice.uuid, acme, "Acme")
        // The messenger tab's icon appearing shows that the signed-in home is up.
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Мессенджер")).fetchSemanticsNodes().isNotEmpty() }
        // Back from the home must finish the activity. The controller then destroys it, so the
        // second launch starts fresh and has to read the stored account.
        first.onBackPressedDispatcher.onBackPressed()
        assertTrue(first.isFinishing)
        controller!!.pause().stop().destroy()

        launch()
        compose.openTab("Мессенджер")
        waitForText(general.name)
    }

    @Test
    fun addAccountThenCancelComesBackToTheSameAccount() {
        val activity = launch()
        signIn(activity, alice.uuid, acme, "Acme")
        compose.openTab("Настройки")
        waitForText("Добавить аккаунт")
        compose.onNodeWithText("Добавить аккаунт").performClick()
        waitForText("Отмена")
        compose.onNodeWithText("Отмена").performClick()
        compose.openTab("Мессенджер")
        waitForText(general.name)
        assertEquals("Acme", userViewModelOf(activity).activeAccountId.value)
    }

    @Test
    fun aRefusedRefreshOfTheActiveAccountLandsOnTheOtherAccountsChats() {
        val activity = launch()
        signIn(activity, bob.uuid, globex, "Globex")
        // Acme is signed in last, so it is the active account when its tokens fail.
        signIn(activity, alice.uuid, acme, "Acme")
        // Every access token expires, but only alice's refresh tokens are revoked: Acme's refresh
        // is refused while Globex can still refresh.
        workspace.expireAccessTokens()
        workspace.revokeRefreshTokens(alice.uuid)
        compose.openTab("Мессенджер")
        // Waits for the app to switch the active account to Globex once the refresh for Acme
        // fails.
        compose.waitUntil(15_000) { userViewModelOf(activity).activeAccountId.value == "Globex" }
        compose.openTab("Мессенджер")
        waitForText(sales.name)
        // Acme has been dropped, leaving Globex as the only stored account.
        assertEquals(listOf("Globex"), userViewModelOf(activity).accounts.value.map { it.accountId })
    }

    private companion object {
        const val STORAGE_ERROR = "Безопасное хранилище недоступно. Перезапустите приложение."
    }
}
