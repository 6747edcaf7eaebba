/*
 * Robolectric tests for a conversation opened from a push intent, run against a local
 * WorkspaceStubServer that has a call server URL set. openConversation posts a message from bob,
 * launches with the push extras, signs in as alice and waits for that message, so each test starts
 * inside general › releases. Forwarding is checked on the copy stored by the server. Calls are
 * checked through the intent the app starts, reading the room out of its options bundle through
 * Robolectric's shadow.
 */
package ru.ixvomex.workspace.beta

import android.content.Intent
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import ru.ixvomex.workspace.beta.data.RealtimeConnectionState
import ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection
import ru.ixvomex.workspace.stub.WorkspaceStubServer

/** A conversation in the app's own activity: forwarding from the message menu, calls (the overlay and a call message). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ConversationAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = WorkspaceStubServer().start()
    /**
     * The call server URL is set before any user or stream exists. The realtime connection's
     * server settings carry it, and the call test posts a link on the same host.
     */
    private val workspace = server.workspace.also { it.jitsiServerUrl = "https://meet.example.org" }
    private val acme = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(acme))
    private val bob = workspace.addUser("bob", projectIds = listOf(acme))
    private val general = workspace.addStream(acme, "general", listOf(alice.uuid, bob.uuid))
    private val releases = workspace.addTopic(general.uuid, "releases")
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Pops the next started activity from the shadow and reads the room name from the call SDK's
     * options bundle. Returns null when nothing was started or the extras are missing.
     */
    private fun startedRoom(activity: MainActivity): String? =
        shadowOf(activity).nextStartedActivity?.getBundleExtra("org.jitsi.meet.sdk.options")?.getString("org.jitsi.meet.sdk.room")

    /** Opens general/releases (with [text] in it) as a push would, signed in as alice. */
    private fun openConversation(text: String): MainActivity {
        workspace.postMessage(bob.uuid, general.uuid, releases.uuid, text)
        val push = Intent(Intent.ACTION_MAIN)
            .putExtra("ru.ixvomex.workspace.beta.extra.REALM_URL", server.baseUrl)
            .putExtra("ru.ixvomex.workspace.beta.extra.PROVIDER_CHAT_KEY", general.uuid)
            .putExtra("ru.ixvomex.workspace.beta.extra.TOPIC_NAME", releases.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, push).setup().also { controller = it }.get()
        signInOnScreen(activity, server, alice.uuid, acme, "alice")
        waitForText(text)
        return activity
    }

    @Test
    fun aMessageForwardedFromItsMenuArrivesInTheChosenTopic() {
        val notes = workspace.addTopic(general.uuid, "notes")
        openConversation("ship it")
        // A long press on the message opens its menu.
        compose.onNodeWithText("ship it").performTouchInput { longClick() }
        compose.onNodeWithText("Переслать").performClick()
        // Matches the general stream's row and excludes any node that also shows releases.
        val streamRow = hasText("general") and hasClickAction() and !hasText("releases")
        compose.waitUntil(15_000) { compose.onAllNodes(streamRow).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(streamRow).performClick()
        waitForText("notes")
        compose.onNodeWithText("notes").performClick()
        // The second Forward press confirms the destination chosen in the picker.
        compose.onNodeWithText("Переслать").performClick()
        waitForText("Сообщение переслано")
        val session = workspace.session(workspace.issueTokens(alice.uuid, acme).accessToken)!!
        // Reads the notes topic; single() fails unless exactly one message is there.
        val copy = workspace.messagesOf(session, general.uuid, notes.uuid, 10, null, MessageSortDirection.DESCENDING)!!.single()
        // The forwarded copy is the original text quoted with a "> " prefix.
        assertEquals("> ship it", copy.payload.content)
    }

    @Test
    fun anIncomingCallAndACallMessageEachOpenTheCallForTheirRoom() {
        val activity = openConversation("hello")
        // Sent once the realtime connection is up (its server settings name the call server).
        val realtime = ViewModelProvider(activity)[WorkspaceViewModel::class.java].realtimeConnectionState
        // The link is posted only once realtime is connected, so the app receives it as a live
        // event.
        compose.waitUntil(15_000) { realtime.value == RealtimeConnectionState.CONNECTED }
        workspace.postMessage(bob.uuid, general.uuid, releases.uuid, "https://meet.example.org/team-sync")
        waitForText("Входящий звонок")
        compose.onNodeWithText("Принять").performClick()
        // Accepting the call starts the call activity for the room named by the link's path.
        assertEquals("team-sync", startedRoom(activity))

        // The incoming-call overlay must be gone before the call message's join button is used.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("Входящий звонок")).fetchSemanticsNodes().isEmpty() }
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Присоединиться к звонку")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Присоединиться к звонку").performClick()
        // startedRoom consumed the first start, so this read sees only the start from the
        // message's join button.
        assertEquals("team-sync", startedRoom(activity))
    }
}
