/*
 * Robolectric tests for the conversation screen: files picked through the system picker, bringing
 * new messages into view, and drafts shared with the server. They run against a local
 * WorkspaceStubServer with alice and bob in general › releases. launch builds the activity, signIn
 * signs in as alice, and openReleases combines both with the push intent, so the test starts in
 * that topic. Helpers wait for the realtime connection, for the server to hold a message or draft,
 * or for a message to be displayed. Tests wait for realtime before sending or typing.
 */
package ru.ixvomex.workspace.beta

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import ru.ixvomex.workspace.beta.data.RealtimeConnectionState
import ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection
import ru.ixvomex.workspace.stub.WorkspaceStubServer

/** A conversation in the app's own activity: picked files in the composer, following new messages, drafts. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class ConversationFixesAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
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

    /**
     * The extras a push carries, taking the app straight to releases. The intent is built when the
     * instance is created, after the server has started.
     */
    private val releasesPush = Intent(Intent.ACTION_MAIN)
        .putExtra("ru.ixvomex.workspace.beta.extra.REALM_URL", server.baseUrl)
        .putExtra("ru.ixvomex.workspace.beta.extra.PROVIDER_CHAT_KEY", general.uuid)
        .putExtra("ru.ixvomex.workspace.beta.extra.TOPIC_NAME", releases.name)

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get()

    private fun signIn(activity: MainActivity) = signInOnScreen(activity, server, alice.uuid, acme, "alice")

    /** general › releases opened as its push would, signed in as alice, once [text] shows. */
    private fun openReleases(text: String): MainActivity = launch(releasesPush).also { signIn(it); waitForText(text) }

    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /** A message (not the composer) with [text] is on screen. */
    private fun displayed(text: String, matcher: SemanticsMatcher = hasText(text) and !hasSetTextAction()) =
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() && runCatching { compose.onNode(matcher).isDisplayed() }.getOrDefault(false)

    /**
     * Types into the node tagged composer, then taps the node tagged send.
     */
    private fun send(text: String) {
        compose.onNodeWithTag("composer").performTextInput(text)
        compose.onNodeWithTag("send").performClick()
    }

    @Test
    // The picture viewer decodes with Android's own BitmapFactory, as on a device, only with native graphics.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun twoPickedFilesShowInTheComposerAndReachTheServerWithTheMessage() {
        // Posts bob's hello, and openReleases then waits for that text.
        val activity = openReleases("hello".also { workspace.postMessage(bob.uuid, general.uuid, releases.uuid, it) })
        // A file Uri to a three-byte file in the app's files folder; the test later checks its
        // name and bytes on the server.
        val pdf = Uri.fromFile(File(activity.filesDir, "report.pdf").apply { writeBytes(byteArrayOf(1, 2, 3)) })
        // The picture comes from a picker's provider, which tells its type, so the app opens it as a picture.
        val png = Uri.parse("content://files.example/photo.png")
        // The shadow resolver serves the picture's two bytes. The provider registered for its
        // authority only answers getType with image/png, and its other calls return null or zero.
        shadowOf(activity.contentResolver).registerInputStream(png, ByteArrayInputStream(byteArrayOf(4, 5)))
        ShadowContentResolver.registerProviderInternal(png.authority, object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = "image/png"
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        compose.onNodeWithText("📎").performClick()
        // The paperclip must start a picker for a result; the test takes that started intent so it
        // can answer it.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // Both Uris go in one ClipData, pdf first and png second, and the server must keep that
        // order.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", pdf).apply { addItem(ClipData.Item(png)) } }
        // The result is delivered on the UI thread, as a real activity result would be.
        compose.runOnUiThread { shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked) }
        waitForText("report.pdf")
        waitForText("photo.png")
        waitForRealtime(activity)
        send("two files")
        val session = workspace.session(workspace.issueTokens(alice.uuid, acme).accessToken)!!
        val sent = { workspace.messagesOf(session, general.uuid, releases.uuid, 10, null, MessageSortDirection.DESCENDING)!!.firstOrNull { it.payload.content == "two files" } }
        // Polls the server until a message with exactly this content exists.
        waitForServer { sent() != null }
        val files = sent()!!.payload.attachments
        // The file names come back in pick order, and each stored file holds exactly the bytes
        // that were picked.
        assertEquals(listOf("report.pdf", "photo.png"), files.map { it.fileName })
        assertArrayEquals(byteArrayOf(1, 2, 3), workspace.fileBytes(files[0].uuid))
        assertArrayEquals(byteArrayOf(4, 5), workspace.fileBytes(files[1].uuid))
        // Taps the attachment in the message, not in the composer, to open the viewer, then closes
        // the viewer and waits for its close button to go.
        compose.onNode(hasText("photo.png") and !hasSetTextAction()).performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasContentDescription("Закрыть")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aDraftChangedInTheConversationItOpenedShowsChangedBackOnTheDraftsScreen() {
        workspace.postMessage(bob.uuid, general.uuid, releases.uuid, "hello")
        // Launched without the push, so the test reaches the topic through the chat list.
        val activity = launch().also { signIn(it) }
        // A draft written here (one only on the server is first copied to this device).
        compose.openTab("Мессенджер")
        waitForText("general")
        compose.onNodeWithText("general").performClick()
        waitForText("releases")
        compose.onNodeWithText("releases").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("composer")).fetchSemanticsNodes().isNotEmpty() }
        waitForRealtime(activity)
        compose.onNodeWithTag("composer").performTextInput("draft for routes")
        // Waits until the server holds this text as alice's only draft before leaving the
        // conversation.
        waitForServerDraft("draft for routes")
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.openTab("Моя активность")
        waitForText("Черновики")
        compose.onNodeWithText("Черновики").performClick()
        // The draft has to be displayed in the drafts list, not merely present in the tree.
        compose.waitUntil(15_000) { displayed("draft for routes") }
        compose.onNodeWithText("draft for routes").performClick()
        // Opening the draft must fill the composer with its text.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("composer") and hasText("draft for routes")).fetchSemanticsNodes().isNotEmpty() }
        // Replacing the text changes the draft, and the server must then hold the new text as the
        // only draft.
        compose.onNodeWithTag("composer").performTextReplacement("draft for routes via bridge")
        waitForServerDraft("draft for routes via bridge")
        compose.onNodeWithContentDescription("Назад").performClick()
        // Back on the drafts screen, the list must show the changed text.
        compose.waitUntil(15_000) { displayed("draft for routes via bridge") }
    }

    private fun waitForRealtime(activity: MainActivity) {
        val realtime = ViewModelProvider(activity)[WorkspaceViewModel::class.java].realtimeConnectionState
        compose.waitUntil(15_000) { realtime.value == RealtimeConnectionState.CONNECTED }
    }

    /** Waits for the stand-in to hold [done]; fetching the nodes lets the app's main thread run meanwhile. */
    private fun waitForServer(done: () -> Boolean) =
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("")).fetchSemanticsNodes(); done() }

    /**
     * singleOrNull gives null when alice has zero drafts or several, so the wait passes only with
     * exactly one draft holding this text.
     */
    private fun waitForServerDraft(text: String) = waitForServer { workspace.drafts.of(alice.uuid).singleOrNull()?.payload?.content == text }

    @Test
    fun anOwnSentMessageAndOneArrivingAtTheBottomComeIntoView() {
        // Posted before launch; the test then waits until the last one, message 63, is displayed.
        repeat(64) { workspace.postMessage(bob.uuid, general.uuid, releases.uuid, "message $it") }
        val activity = openReleases("message 63")
        val realtime = ViewModelProvider(activity)[WorkspaceViewModel::class.java].realtimeConnectionState
        // Realtime must be connected so that bob's later message arrives as a live event.
        compose.waitUntil(15_000) { realtime.value == RealtimeConnectionState.CONNECTED && displayed("message 63") }
        send("on my way")
        // The own message must scroll into view, not merely exist.
        compose.waitUntil(15_000) { displayed("on my way") }
        workspace.postMessage(bob.uuid, general.uuid, releases.uuid, "see you there")
        // A message arriving while the view is at the bottom must also come into view.
        compose.waitUntil(15_000) { displayed("see you there") }
    }
}
