/*
 * Drives MainActivity under Robolectric against an in-process WorkspaceStubServer, whose workspace
 * each test instance seeds through its property initializers: two projects, a user in both, a user
 * in one, and a channel with a topic in each project. Each test starts the activity through
 * launch, which keeps the ActivityController so that tearDown can take it through pause, stop and
 * destroy before the server stops. signIn writes tokens into the activity's own account store.
 * After that, the test drives the bottom bar with openTab and polls the Compose semantics tree
 * with waitForText. Pushes and links arrive either in the launch intent or later through
 * controller.newIntent.
 */
package ru.ixvomex.workspace.beta

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import ru.ixvomex.workspace.stub.WorkspaceStubServer

/** The app from its own activity, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule sets no content of its own. It attaches to the composition the launched
     * activity creates, so node queries only make sense after launch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A var because the banner test replaces it with a new server on the same port. tearDown stops
     * whichever server is current at that point.
     */
    private var server = WorkspaceStubServer().start()
    /**
     * Kept apart from the server so that a restarted server can be built on this same workspace,
     * with the seeded data unchanged.
     */
    private val workspace = server.workspace
    private val acme = workspace.addProject("Acme")
    private val globex = workspace.addProject("Globex")
    /**
     * alice belongs to both projects, so she can hold one account per project. bob belongs only to
     * acme and writes the messages that alice reads.
     */
    private val alice = workspace.addUser("alice", projectIds = listOf(acme, globex))
    private val bob = workspace.addUser("bob", projectIds = listOf(acme))
    private val general = workspace.addStream(acme, "general", listOf(alice.uuid, bob.uuid))
    private val releases = workspace.addTopic(general.uuid, "releases")
    /**
     * sales exists only in globex, so seeing it on screen proves that the globex account is the
     * one in use.
     */
    private val sales = workspace.addStream(globex, "sales", listOf(alice.uuid))
    /**
     * Null until launch runs, so tearDown skips the lifecycle calls in a test that never launched.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    /**
     * setup() brings the activity through create, start and resume, so its composition exists when
     * this returns.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get()

    /**
     * The account id is built from the project id and the server URL, so two sign-ins to different
     * projects on one server give two distinct accounts. The returned id is what the account
     * switch test switches back to.
     */
    private fun signIn(activity: MainActivity, projectId: String, projectName: String): String =
        signInOnScreen(activity, server, alice.uuid, projectId, "alice", "$projectId@${server.baseUrl}", projectName)

    private fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aFreshStartShowsChooseServer() {
        launch()
        waitForText("Выберите сервер")
    }

    @Test
    fun signedInTheTabsOpenTheirScreens() {
        signIn(launch(), acme, "Acme")
        compose.openTab("Мессенджер")
        waitForText("general")
        compose.openTab("Календарь")
        waitForText("Скоро здесь появится этот раздел")
        compose.openTab("Почта")
        waitForText("Почта")
        compose.openTab("Настройки")
        waitForText("Добавить аккаунт")
        compose.openTab("Мессенджер")
        waitForText("general")
    }

    @Test
    @Config(qualifiers = "w411dp-h1200dp")
    fun aPushForAChatOpensItsConversation() {
        val push = Intent(Intent.ACTION_MAIN)
            .putExtra("ru.ixvomex.workspace.beta.extra.REALM_URL", server.baseUrl)
            .putExtra("ru.ixvomex.workspace.beta.extra.PROVIDER_CHAT_KEY", general.uuid)
            .putExtra("ru.ixvomex.workspace.beta.extra.TOPIC_NAME", releases.name)
        // Posted before launch, so the topic starts with an unread message for alice.
        workspace.postMessage(bob.uuid, general.uuid, releases.uuid, "v2 is out")
        val activity = launch(push)
        // The push is in the launch intent, but sign-in only happens afterwards. The conversation
        // that shows up next must therefore come from the intent being acted on once an account
        // exists.
        signIn(activity, acme, "Acme")
        waitForText("v2 is out")
        waitForText(releases.name, substring = true)
        // On screen, the unread message is marked read on the server.
        val session = workspace.session(workspace.issueTokens(alice.uuid, acme).accessToken)!!
        // A null topic keeps the wait going, just as a nonzero count does.
        compose.waitUntil(15_000) { workspace.topicFor(session, releases.uuid)?.unreadCount == 0 }
    }

    @Test
    fun aPushMatchingTwoAccountsAsksWhichOneAndOpensWithIt() {
        val activity = launch()
        signIn(activity, globex, "Globex")
        // Signed in last, acme is the active account. Both accounts share the server URL that the
        // push names.
        signIn(activity, acme, "Acme")
        compose.openTab("Мессенджер")
        waitForText("general")
        // The push gives only the realm URL and a chat key, and the URL matches both accounts.
        // That is why the app asks which account to use before it opens sales.
        controller!!.newIntent(
            Intent(Intent.ACTION_MAIN)
                .putExtra("ru.ixvomex.workspace.beta.extra.REALM_URL", server.baseUrl)
                .putExtra("ru.ixvomex.workspace.beta.extra.PROVIDER_CHAT_KEY", sales.uuid)
        )
        waitForText("Выберите аккаунт уведомления")
        compose.onNodeWithText("Globex", substring = true).performClick()
        waitForText("sales", substring = true)
    }

    @Test
    fun aLinkToAnUnknownOrganizationAsksToConnectIt() {
        val activity = launch()
        signIn(activity, acme, "Acme")
        controller!!.newIntent(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example.org/workspace/other-org/streams/s-1"))
        )
        waitForText("Нужна другая организация")
        // Dismissing the prompt keeps the acme account, whose chat list still shows general.
        compose.onNodeWithText("Открыть текущий аккаунт").performClick()
        compose.openTab("Мессенджер")
        waitForText("general")
    }

    @Test
    fun theBannerShowsWhileTheServerIsDownAndGoesWhenItIsBack() {
        val activity = launch()
        signIn(activity, acme, "Acme")
        compose.openTab("Мессенджер")
        waitForText("general")
        // The port is saved so the new server listens at the address already stored in the
        // account.
        val port = server.port
        server.stop()
        waitForText(activity.getString(R.string.realtime_recovering))
        server = WorkspaceStubServer(workspace, port).start()
        // Tapping retry makes the reconnect happen without waiting on any automatic retry timing.
        compose.onNodeWithText(activity.getString(R.string.realtime_retry_now)).performClick()
        // Both texts have to be gone: the banner can switch from recovering to connecting before
        // it clears.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText(activity.getString(R.string.realtime_recovering))).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasText(activity.getString(R.string.realtime_connecting))).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun anAccountSwitchRebuildsTheScreensForTheNewAccount() {
        val activity = launch()
        val globexAccount = signIn(activity, globex, "Globex")
        signIn(activity, acme, "Acme")
        compose.openTab("Мессенджер")
        waitForText("general")
        // switchAccountAndWait suspends, so it runs in the activity's lifecycleScope. That scope
        // is cancelled when tearDown destroys the activity.
        activity.lifecycleScope.launch { userViewModelOf(activity).switchAccountAndWait(globexAccount) }
        // general disappearing shows that the acme screens were torn down before the check for
        // globex content.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("general")).fetchSemanticsNodes().isEmpty() }
        compose.openTab("Мессенджер")
        waitForText("sales")
    }
}
