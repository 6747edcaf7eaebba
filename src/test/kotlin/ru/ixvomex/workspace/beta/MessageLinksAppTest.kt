/*
 * Drives MainActivity under Robolectric along two paths: a message link delivered as a VIEW
 * intent, and a conversation reopened from the stored snapshot after the server has stopped. The
 * link test needs an https base URL. startTlsFront therefore generates a key pair with the JDK's
 * keytool, makes the resulting PKCS12 file the JVM trust store through system properties, and runs
 * a TLS listener that relays each connection to the plain port of WorkspaceStubServer. tearDown
 * closes that listener and clears the properties. The offline test first waits, through
 * waitForSnapshot, until the account's snapshot holds the message. Only then does it destroy the
 * activity, stop the server and launch again.
 */
package ru.ixvomex.workspace.beta

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import ru.ixvomex.workspace.beta.data.WorkspaceSnapshot
import ru.ixvomex.workspace.stub.WorkspaceStubServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

/** A link to a message, and a conversation shown from the offline snapshot, from the app's own activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp")
class MessageLinksAppTest {
    /**
     * Effects resume on the main thread, as on a device: with the default (unconfined) one, the link's
     * navigation would run on the network thread that resolved it.
     */
    @get:Rule
    val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * JUnit builds a new instance for each test, so each test gets its own server and workspace.
     */
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val acme = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(acme))
    private val bob = workspace.addUser("bob", projectIds = listOf(acme))
    private val design = workspace.addStream(acme, "design", listOf(alice.uuid, bob.uuid))
    private val general = workspace.addStream(acme, "general", listOf(alice.uuid, bob.uuid))
    private val releases = workspace.addTopic(general.uuid, "releases")
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Set only by startTlsFront. It stays null in tests that use plain http, and tearDown's close
     * call then does nothing.
     */
    private var front: ServerSocket? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        front?.close()
        // The trust properties are global to the JVM. Clearing them keeps the generated store from
        // applying to later tests in the same run.
        TRUST_PROPERTIES.forEach { System.clearProperty(it) }
        server.stop()
    }

    /**
     * The stored account's base URL must match the host a link names. The link test therefore
     * passes the https front URL here instead of the server's own URL.
     */
    private fun launchSignedIn(baseUrl: String = server.baseUrl): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().also { controller = it }.get()
        signInOnScreen(activity, server, alice.uuid, acme, "alice", baseUrl = baseUrl)
        return activity
    }

    /**
     * Links name https servers only, and the stand-in speaks plain http: a TLS front on a free port,
     * with a certificate for 127.0.0.1 that the app's client is made to trust, passes bytes through.
     */
    private fun startTlsFront(): String {
        val dir = Files.createTempDirectory("tls-front").toFile()
        val keys = File(dir, "front.p12")
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "front", "-keyalg", "RSA",
            "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", keys.path, "-storepass", PASSWORD, "-keypass", PASSWORD,
        ).redirectErrorStream(true).start().waitFor()
        // The same file serves as the key store and the trust store. The only certificate the
        // trust store holds is therefore the one the front presents.
        System.setProperty("javax.net.ssl.trustStore", keys.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
        // Null trust managers and a null random source take the defaults. The front does not ask
        // clients for certificates.
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        // Port 0 picks a free port. The listener is bound to loopback only, with a backlog of 50.
        val socket = tls.serverSocketFactory.createServerSocket(0, 50, InetAddress.getLoopbackAddress()).also { front = it }
        thread(isDaemon = true) {
            while (!socket.isClosed) {
                // Once tearDown closes the socket, accept throws. runCatching turns that into
                // null, and the loop ends.
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // Every accepted TLS connection gets its own plain connection to the server. The
                // front only terminates TLS, so HTTP and websocket bytes pass through unchanged.
                val upstream = Socket("127.0.0.1", server.port)
                // Each direction runs on its own daemon thread. When one side reaches end of
                // stream, both sockets close, which makes the opposite pipe's copy fail and end as
                // well.
                fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
                    runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
                    runCatching { from.close() }
                    runCatching { to.close() }
                }
                pipe(client, upstream)
                pipe(upstream, client)
            }
        }
        return "https://127.0.0.1:${socket.localPort}"
    }

    /**
     * Matches substrings, so a topic name inside a longer header or a message inside a row still
     * counts.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = compose.waitUntil(15_000) { shown(text) }

    /** A conversation's back arrow: the chat list and the tab screens have none. */
    private fun conversationShown() = compose.onAllNodes(hasContentDescription("Назад")).fetchSemanticsNodes().isNotEmpty()

    /** Waits until the account's stored snapshot [holds] (read off the main thread, which the store's reads need free). */
    private fun waitForSnapshot(activity: MainActivity, holds: (WorkspaceSnapshot) -> Boolean) {
        val user = userViewModelOf(activity)
        val found = AtomicBoolean()
        thread(isDaemon = true) {
            runBlocking {
                // The snapshot store is keyed by the active credential's owner key. If no account
                // is active, the thread dies and the outer wait times out.
                val owner = user.repo.activeCredentialSnapshot().ownerKey!!
                // 150 polls at 100 ms each take about 15 s, which finishes inside the 20 s wait
                // below. After a match, the remaining rounds skip the read but keep sleeping.
                repeat(150) {
                    // A failed read counts as not yet written, not as a failure.
                    if (!found.get() && runCatching { user.workspaceSnapshotStore.read(owner) }.getOrNull()?.let(holds) == true) found.set(true)
                    delay(100)
                }
            }
        }
        compose.waitUntil(20_000) { found.get() }
    }

    @Test
    fun aMessageLinkOpensItsTopicAtThatMessage() {
        workspace.postMessage(bob.uuid, design.uuid, design.defaultTopicUuid!!, "design notes")
        val linked = workspace.postMessage(bob.uuid, general.uuid, releases.uuid, "the linked release note")
        // Sixty later notes push the linked message far back in its topic, so a window that starts
        // at the newest messages would not contain it.
        repeat(60) { workspace.postMessage(bob.uuid, general.uuid, releases.uuid, "later note $it") }
        // Newest in general overall, but in a different topic. If it shows up, the app opened the
        // channel's latest conversation instead of the linked topic.
        workspace.postMessage(bob.uuid, general.uuid, general.defaultTopicUuid!!, "newest in general")
        // Started before launch, so that the signed-in account's base URL is already the https one
        // the link will name.
        val baseUrl = startTlsFront()
        launchSignedIn(baseUrl)
        compose.openTab("Мессенджер")
        waitForText("general")
        // The link is built from the account's own base URL and project id, so it matches the
        // signed-in account instead of asking for another organization.
        controller!!.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("$baseUrl/workspace/$acme/messages/${linked.uuid}")))
        // Far back in its topic: only a window opened at the message holds it, and the list is scrolled to it.
        compose.waitUntil(25_000) { conversationShown() && shown("the linked release note") && shown(releases.name) }
        check(!shown("newest in general")) { "The conversation is not the linked message's topic" }
    }

    @Test
    fun aConversationLoadedOnceShowsItsMessagesWithTheServerDown() {
        workspace.postMessage(bob.uuid, general.uuid, releases.uuid, "kept for offline")
        val first = launchSignedIn()
        compose.openTab("Мессенджер")
        waitForText("general")
        compose.onNodeWithText("general").performClick()
        waitForText("releases")
        compose.onNodeWithText("releases").performClick()
        compose.waitUntil(15_000) { conversationShown() && shown("kept for offline") }
        // Destroying the activity before the snapshot is written would leave nothing to show once
        // the server is down.
        waitForSnapshot(first) { snapshot ->
            snapshot.streams.isNotEmpty() && snapshot.messagesByConversation.values.flatten().any { it.payload.content == "kept for offline" }
        }
        controller!!.pause().stop().destroy()
        // Cleared so that tearDown does not take the destroyed activity through its lifecycle a
        // second time.
        controller = null
        server.stop()

        // No sign-in on this launch: the account stored during the first launch is the one the new
        // activity opens with.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().also { controller = it }
        compose.openTab("Мессенджер")
        waitForText("general")
        compose.onNodeWithText("general").performClick()
        waitForText("releases")
        compose.onNodeWithText("releases").performClick()
        compose.waitUntil(15_000) { conversationShown() && shown("kept for offline") }
    }

    private companion object {
        /**
         * One password for both the store and the key, so keytool, the key manager and the trust
         * store properties all open the file with the same characters.
         */
        const val PASSWORD = "front-secret"
        /**
         * Every property startTlsFront sets, listed once so that tearDown can clear them all.
         */
        val TRUST_PROPERTIES = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType")
    }
}
