/*
 * Drives MainActivity under Robolectric through back navigation and through a push that arrives
 * while a conversation is open. It runs against a WorkspaceStubServer seeded with two channels,
 * each with a named topic and members alice and bob. launchSignedIn starts the activity and stores
 * an account. openConversationFromChatList then opens a channel and then its topic.
 * conversationShown recognizes a conversation only by its back arrow's content description.
 * systemBack sends back through the activity's OnBackPressedDispatcher. Some checks follow
 * compose.waitForIdle, so that a screen that appears and then flips away is still caught.
 */
package ru.ixvomex.workspace.beta

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import ru.ixvomex.workspace.stub.WorkspaceStubServer

/** Moving around the app's own activity: the folders from Settings, a push while a conversation is open. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class NavigationAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val acme = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(acme))
    private val bob = workspace.addUser("bob", projectIds = listOf(acme))
    private val general = workspace.addStream(acme, "general", listOf(alice.uuid, bob.uuid))
    private val releases = workspace.addTopic(general.uuid, "releases")
    /**
     * A second channel with its own topic gives the push test a chat different from the one
     * already open.
     */
    private val design = workspace.addStream(acme, "design", listOf(alice.uuid, bob.uuid))
    private val mockups = workspace.addTopic(design.uuid, "mockups")
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    private fun launchSignedIn(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().also { controller = it }.get()
        signInOnScreen(activity, server, alice.uuid, acme, "alice")
        return activity
    }

    /**
     * Matches exact text, so that general does not also match a row or header that merely contains
     * it.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = compose.waitUntil(15_000) { shown(text) }

    /** A conversation's back arrow: the chat list and the tab screens have none. */
    private fun conversationShown() = compose.onAllNodes(hasContentDescription("Назад")).fetchSemanticsNodes().isNotEmpty()

    private fun systemBack(activity: MainActivity) {
        // The dispatcher belongs to the main thread, so the call is posted there instead of
        // running on the test thread.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    }

    /** From the chat list: the channel, then its topic; waits for [text] in the conversation. */
    private fun openConversationFromChatList(text: String) {
        compose.openTab("Мессенджер")
        waitForText("general")
        // The channel opens its topic list, and that list has to show releases before the topic
        // can be tapped.
        compose.onNodeWithText("general").performClick()
        waitForText("releases")
        compose.onNodeWithText("releases").performClick()
        compose.waitUntil(15_000) { conversationShown() && shown(text) }
    }

    @Test
    fun foldersFromSettingsOpenAndBackReturnsToSettings() {
        val activity = launchSignedIn()
        compose.openTab("Настройки")
        waitForText("Добавить аккаунт")
        // The folders entry may sit below the visible part of Settings, so it is scrolled into
        // view before the click.
        compose.onNodeWithText("Папки").performScrollTo().performClick()
        waitForText("Создать папку")
        // waitForIdle lets any pending navigation finish first. The check that follows then fails
        // if the folder screen gave way to the chat list after briefly showing.
        compose.waitForIdle()
        check(shown("Создать папку") && !shown("Новый чат")) { "The folder screen did not stay open" }
        // Back has to leave the folder screen for Settings, not for the Messenger tab.
        systemBack(activity)
        waitForText("Добавить аккаунт")
        compose.openTab("Мессенджер")
        waitForText("Новый чат")
        compose.openTab("Настройки")
        waitForText("Добавить аккаунт")
    }

    @Test
    fun systemBackInAConversationReturnsToTheChatList() {
        workspace.postMessage(bob.uuid, general.uuid, releases.uuid, "v2 is out")
        val activity = launchSignedIn()
        openConversationFromChatList("v2 is out")
        systemBack(activity)
        // The wait ends on either the right screen or the wrong one. A wrong result then fails on
        // the check below instead of running into the timeout.
        compose.waitUntil(15_000) { (shown("Новый чат") && !conversationShown()) || shown("Моя активность") }
        check(!shown("Моя активность")) { "Back left the Messenger tab" }
        compose.openTab("Моя активность")
        waitForText("Все чаты")
        compose.openTab("Мессенджер")
        waitForText("Новый чат")
        // Waits for the tab to settle, so a conversation restored late by the tab switch is still
        // caught by the check.
        compose.waitForIdle()
        check(!conversationShown()) { "The closed conversation came back with the tab" }
    }

    @Test
    fun aPushForAnotherChatWhileAConversationIsOpenOpensThatChat() {
        // Both topics have a last message, so each of them would show up in the chat list as a
        // row.
        workspace.postMessage(bob.uuid, general.uuid, releases.uuid, "v2 is out")
        workspace.postMessage(bob.uuid, design.uuid, mockups.uuid, "new mockups")
        launchSignedIn()
        openConversationFromChatList("v2 is out")
        // Delivered to the running activity while the releases conversation is still open, naming
        // the other channel and its topic.
        controller!!.newIntent(
            Intent(Intent.ACTION_MAIN)
                .putExtra("ru.ixvomex.workspace.beta.extra.REALM_URL", server.baseUrl)
                .putExtra("ru.ixvomex.workspace.beta.extra.PROVIDER_CHAT_KEY", design.uuid)
                .putExtra("ru.ixvomex.workspace.beta.extra.TOPIC_NAME", mockups.name)
        )
        // The chat list would show both messages as its rows' last ones.
        compose.waitUntil(25_000) { conversationShown() && shown("new mockups") && !shown("v2 is out") }
    }
}
