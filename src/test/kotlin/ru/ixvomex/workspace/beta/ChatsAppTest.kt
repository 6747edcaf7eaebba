/*
 * Robolectric tests for the messenger's chats, run against a local WorkspaceStubServer seeded with
 * one project, three users, two channels and a topic. Each test first posts or creates data on the
 * server. launch then signs in as dana and the compose rule drives the screens. Each test ends by
 * checking either what is shown or what the server holds, read through a session issued for dana.
 * frankPictureShown uses Coil's memory cache and the server's request log to prove that an avatar
 * was both downloaded and decoded. Tests set their own screen size, and native graphics where an
 * image must be decoded.
 */
package ru.ixvomex.workspace.beta

import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import coil3.SingletonImageLoader
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import ru.ixvomex.workspace.stub.WorkspaceStubServer

/** The messenger's chats from the app's own activity: direct chats, folders, profiles, channel info and feeds. */
@RunWith(RobolectricTestRunner::class)
class ChatsAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val acme = workspace.addProject("Acme")
    private val dana = workspace.addUser("dana", projectIds = listOf(acme), fullName = "Dana Reyes")
    private val eve = workspace.addUser("eve", projectIds = listOf(acme), fullName = "Eve Stone")
    /** Frank's avatar: a 3×2 PNG uploaded to the stand-in. */
    private val frankPicture = workspace.upload("frank.png", "image/png", ByteArrayOutputStream().also { ImageIO.write(BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())!!
    /**
     * The avatar names the uploaded file by its uuid. frankPictureShown expects the app to fetch
     * that uuid from the files download endpoint.
     */
    private val frank = workspace.addUser("frank", projectIds = listOf(acme), fullName = "Frank Moss", avatar = "urn:image:${frankPicture.uuid}")
    /**
     * All three users are members of both channels, so dana sees general and random.
     */
    private val general = workspace.addStream(acme, "general", listOf(dana.uuid, eve.uuid, frank.uuid))
    private val random = workspace.addStream(acme, "random", listOf(dana.uuid, eve.uuid, frank.uuid))
    private val releases = workspace.addTopic(general.uuid, "releases")
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        server.stop()
    }

    /**
     * A getter, so each read issues fresh tokens for dana and returns a new server session; a null
     * session fails the test.
     */
    private val session get() = workspace.session(workspace.issueTokens(dana.uuid, acme).accessToken)!!

    /**
     * Polls for up to 15 seconds until at least one node matches; on timeout waitUntil throws.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) = waitFor(hasText(text))

    /** Starts the app (with [intent]) signed in as dana. */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)) {
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controller = it }.get()
        // Each test starts signed in as dana through the app's own sign-in screens.
        signInOnScreen(activity, server, dana.uuid, acme, "dana")
    }

    private fun openMessenger() {
        waitFor(hasContentDescription("Мессенджер"))
        compose.onNodeWithContentDescription("Мессенджер").performClick()
    }

    /**
     * Direct streams visible to dana that have both dana and eve as members.
     */
    private fun directChatsWithEve() =
        workspace.streamsOf(session).filter { it.isDirect && workspace.isMember(eve.uuid, it.uuid) && workspace.isMember(dana.uuid, it.uuid) }

    @Test
    @Config(qualifiers = "w411dp-h1200dp")
    fun aMessageAuthorOpensTheProfileAndWritingTwiceKeepsOneDirectChat() {
        workspace.postMessage(eve.uuid, general.uuid, releases.uuid, "ship it")
        // These are the extras a push carries, so after sign-in the app opens general › releases
        // directly.
        launch(
            Intent(Intent.ACTION_MAIN)
                .putExtra("ru.ixvomex.workspace.beta.extra.REALM_URL", server.baseUrl)
                .putExtra("ru.ixvomex.workspace.beta.extra.PROVIDER_CHAT_KEY", general.uuid)
                .putExtra("ru.ixvomex.workspace.beta.extra.TOPIC_NAME", releases.name)
        )
        waitForText("ship it")
        // Eve's avatar (her initial) beside her message opens her profile.
        waitFor(hasText("E") and hasClickAction())
        // A clickable node showing only the initial picks out eve's avatar.
        compose.onNode(hasText("E") and hasClickAction()).performClick()
        waitForText("Написать")
        // Each of the two rounds presses the write button, waits for the profile to go, and comes
        // back. The second press has to reuse the direct chat made by the first.
        repeat(2) {
            compose.onNodeWithText("Написать").performClick()
            // The direct chat's conversation opens, named after Eve.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Написать")).fetchSemanticsNodes().isEmpty() }
            waitForText("Eve Stone")
            compose.onNodeWithContentDescription("Назад").performClick()
            waitForText("Написать")
        }
        // Two presses must still leave exactly one direct chat with eve on the server.
        assertEquals(1, directChatsWithEve().size)
    }

    @Test
    @Config(qualifiers = "w411dp-h1200dp")
    fun aFeedCardOfANonDefaultTopicOpensThatTopic() {
        // Posting to releases, which isn't the channel's default topic, is what gives the inbox
        // its count of 1.
        workspace.postMessage(eve.uuid, general.uuid, releases.uuid, "v2 is out")
        launch()
        // The inbox count shows once the chat catalog is loaded.
        waitForText("Входящие")
        waitForText("1")
        compose.onNodeWithText("Лента").performClick()
        waitForText("v2 is out")
        compose.onNodeWithText("v2 is out").performClick()
        // The text under the node tagged messages shows the conversation opened, not just the feed
        // card.
        waitFor(hasText("v2 is out") and hasAnyAncestor(hasTestTag("messages")))
        // The topic name on screen shows the card opened releases rather than the channel's
        // default topic.
        waitForText("releases")
    }

    @Test
    @Config(qualifiers = "w411dp-h1200dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aChannelOpensItsInfoWithItsMuteStateAndItsFeedAndAMemberOpensTheirProfile() {
        // Posts to random's default topic; the non-null assertion fails setup if the stream has
        // none.
        workspace.postMessage(eve.uuid, random.uuid, random.defaultTopicUuid!!, "lunch?")
        // The channel is muted on the server before launch, so the info screen has to read the
        // mode from the server.
        workspace.setStreamNotifications(session, random.uuid, "muted")
        launch()
        openMessenger()
        waitForText("random")
        compose.onNodeWithText("random").performClick()
        waitForText("Инфо")
        compose.onNodeWithText("Инфо").performClick()
        waitForText("Без уведомлений")
        // The mute switch shows the server's mode.
        waitFor(isToggleable() and isOn())
        // Frank's member row shows his uploaded picture, downloaded from the stand-in.
        waitForText("Frank Moss")
        // Called only once Frank Moss is listed, because his row is what loads the picture.
        assertTrue(frankPictureShown())
        waitForText("Eve Stone")
        compose.onNodeWithText("Eve Stone").performClick()
        waitForText("Написать")
        // Closing the profile must return to the info screen, which still shows the mode.
        compose.onNodeWithText("Закрыть").performClick()
        waitForText("Без уведомлений")
        // Goes back from the info screen to the chat list.
        compose.onNodeWithText("Назад").performClick()
        // Back in the chat list, the channel's panel offers its feed.
        waitForText("random")
        compose.onNodeWithText("random").performClick()
        waitForText("Лента")
        compose.onNodeWithText("Лента").performClick()
        waitForText("lunch?")
    }

    @Test
    @Config(qualifiers = "w411dp-h1200dp")
    // Android's ImageDecoder, which decodes the avatar, runs only with native graphics.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aDirectChatStartedByTheOtherSideShowsTheirName() {
        // A direct stream named after dana, the viewer; the app must show it under the other
        // member's name instead.
        val direct = workspace.addStream(acme, "Dana Reyes", listOf(frank.uuid, dana.uuid), direct = true)
        workspace.postMessage(frank.uuid, direct.uuid, direct.defaultTopicUuid!!, "hi dana")
        launch()
        // The inbox (My activity) and the chat list name the chat after Frank.
        waitForText("Входящие")
        compose.onNodeWithText("Входящие").performClick()
        waitForText("Frank Moss")
        compose.onNodeWithContentDescription("Мессенджер").performClick()
        waitForText("random")
        waitForText("Frank Moss")
        // No node may show the stream's stored name.
        assertEquals(0, compose.onAllNodes(hasText("Dana Reyes")).fetchSemanticsNodes().size)
        // His row shows his avatar.
        assertTrue(frankPictureShown())
    }

    /** Waits until Frank's avatar is the stand-in's download of the PNG, decoded at its 3×2 size. */
    private fun frankPictureShown(): Boolean {
        // Coil's singleton image loader for the activity; its memory cache holds decoded images by
        // key.
        val images = SingletonImageLoader.get(controller!!.get()).memoryCache!!
        // Each poll fetches nodes so the UI keeps composing, then passes once any cached image is
        // 3 by 2, the size of the uploaded picture.
        compose.waitUntil(15_000) {
            compose.onAllNodes(hasText("Frank Moss")).fetchSemanticsNodes()
            images.keys.any { images[it]!!.image.let { image -> image.width == 3 && image.height == 2 } }
        }
        // True only if the server's request log holds the GET for the picture's download path.
        return "GET /api/workspace/v1/messenger/files/${frankPicture.uuid}/actions/download" in server.requests
    }

    @Test
    // The default width: a wider one makes Robolectric lay a dialog with a text field out for ever.
    @Config(qualifiers = "h1200dp")
    fun aFolderCreatedWithTwoPickedChatsHoldsThemOnTheServer() {
        // The session is taken before launch and used after the UI steps to read dana's folders.
        val viewer = session
        launch()
        openMessenger()
        waitForText("random")
        compose.onNodeWithText("Папка").performClick()
        // The new-folder dialog is ready once it lists random.
        waitFor(hasText("random") and hasAnyAncestor(isDialog()))
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Work")
        // Picks both channels inside the dialog; the dialog ancestor keeps the chat list behind it
        // from matching.
        listOf("general", "random").forEach { compose.onNode(hasText(it) and hasClickAction() and hasAnyAncestor(isDialog())).performClick() }
        compose.onNode(hasText("Создать") and hasAnyAncestor(isDialog())).performClick()
        // The new folder's chip shows once its chats are added and the folders reloaded.
        waitFor(hasText("Work") and hasClickAction() and !hasAnyAncestor(isDialog()))
        // single() fails if the dialog created no folder or more than one.
        val folder = workspace.foldersOf(viewer).single()
        assertEquals("Work", folder.title)
        // Both channels must belong to this folder; comparing them as a set ignores their order.
        assertEquals(setOf(general.uuid, random.uuid), workspace.folderItemsOf(viewer).filter { it.folderUuid == folder.uuid }.map { it.streamUuid }.toSet())
    }

    @Test
    @Config(qualifiers = "w411dp-h1200dp")
    fun aFolderPickedInSettingsFiltersTheChatList() {
        // Before launch the folder exists on the server holding only general.
        val work = workspace.addFolder(dana.uuid, "Work")
        workspace.addFolderItem(session, work.uuid, general.uuid)
        launch()
        openMessenger()
        waitForText("random")
        compose.onNodeWithContentDescription("Настройки").performClick()
        waitForText("Добавить аккаунт")
        // performScrollTo brings the folders row into view within settings before the tap.
        compose.onNodeWithText("Папки").performScrollTo().performClick()
        waitForText("Work")
        // Choosing Work returns to settings.
        compose.onNodeWithText("Work").performClick()
        waitForText("Добавить аккаунт")
        openMessenger()
        waitForText("general")
        // waitForIdle lets the filtered list settle, so random's count isn't read before
        // filtering.
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("random")).fetchSemanticsNodes().size)
    }
}
