/*
 * Tests the Room-backed workspace snapshot store, which keeps per-account snapshots and timelines
 * in the app's database file through a Tink cipher. openStore builds a database on the store's
 * DATABASE_NAME and records it, so closeDatabases closes it after each test. restart closes one
 * database and opens a new store on the same file, acting as the app after a restart. The builders
 * use random uuids, so rows of different accounts do not share ids. Tests cover round trips across
 * a restart, a 500-message timeline cap, rows moved to another owner, and clearAccount.
 */
package ru.ixvomex.workspace.beta.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.data.remote.dto.FolderResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.MessagePayload
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.StreamBindingResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RoomWorkspaceSnapshotStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Every database opened in a test, including ones restart has already closed; closeDatabases
     * closes each of them.
     */
    private val databases = mutableListOf<WorkspaceSnapshotDatabase>()

    @After
    fun closeDatabases() {
        databases.forEach { it.close() }
    }

    /** A store on the app's database file; a second call stands for the app after a restart. */
    private fun openStore(): Pair<RoomWorkspaceSnapshotStore, WorkspaceSnapshotDatabase> {
        // Uses the same file name as the store, so a second call opens the data written by the
        // first. Queries run on IO and main-thread queries are allowed, so the test thread can
        // call the store from runBlocking.
        val database = Room.databaseBuilder(context, WorkspaceSnapshotDatabase::class.java, RoomWorkspaceSnapshotStore.DATABASE_NAME)
            .setQueryCoroutineContext(Dispatchers.IO)
            .allowMainThreadQueries()
            .build()
        databases += database
        return RoomWorkspaceSnapshotStore(database, TinkWorkspaceSnapshotCipher(context)) to database
    }

    /**
     * Closes the given database first, so the new store reads only what reached the file.
     */
    private fun restart(database: WorkspaceSnapshotDatabase): RoomWorkspaceSnapshotStore {
        database.close()
        return openStore().first
    }

    private fun uuid() = UUID.randomUUID().toString()

    /**
     * Each message gets fresh uuids and a createdAt at the given minute past ten, for example 5
     * gives 10:05:00Z. The reaction map checks that reactions survive the round trip.
     */
    private fun message(streamUuid: String, topicUuid: String, text: String, minute: Int) = MessageResponse(
        uuid = uuid(),
        createdAt = "2024-05-01T10:%02d:00Z".format(minute),
        streamUuid = streamUuid,
        topicUuid = topicUuid,
        authorUuid = uuid(),
        payload = MessagePayload(content = text),
        reactions = mapOf("+1" to 1),
    )

    /**
     * Builds a snapshot with every part the store keeps: two streams, two topics of the first
     * stream, and messages for a topic and for a direct conversation. It also holds pagination
     * states, a folder, a user and a stream binding. The account name prefixes every text, so two
     * accounts' payloads differ.
     */
    private fun workspace(name: String): WorkspaceSnapshot {
        val stream = Stream(uuid = uuid(), name = "$name-general")
        val direct = Stream(uuid = uuid(), name = "$name-direct")
        val topic = TopicsResponseData(uuid = uuid(), streamUuid = stream.uuid, name = "$name-plans", unreadCount = 2)
        val other = TopicsResponseData(uuid = uuid(), streamUuid = stream.uuid, name = "$name-news")
        val topicKey = conversationKey(stream.uuid, topic.uuid)
        // The direct conversation's key uses an empty topic uuid, though its message carries a
        // random one.
        val directKey = conversationKey(direct.uuid, "")
        val user = UserResponseData(uuid = uuid(), username = "$name-user", fullName = "$name User")
        // The topic messages use minutes 1, 5, 3, so they are not sorted by time; the restored
        // snapshot must keep this order.
        return WorkspaceSnapshot(
            streams = listOf(stream, direct),
            topicsByStream = mapOf(stream.uuid to listOf(topic, other)),
            messagesByConversation = mapOf(
                // Oldest first: the stored order, not the SQL read order, must come back.
                topicKey to listOf(1, 5, 3).map { message(stream.uuid, topic.uuid, "$name message $it", it) },
                directKey to listOf(message(direct.uuid, uuid(), "$name direct", 7)),
            ),
            paginationByConversation = mapOf(
                topicKey to ConversationPaginationState(hasOlderMessages = true),
                conversationKey(stream.uuid, other.uuid) to ConversationPaginationState(windowMode = ConversationWindowMode.CONTEXT),
            ),
            folders = listOf(FolderResponseData(uuid = uuid(), title = "$name folder", backgroundColorValue = 0xFF00FF)),
            users = listOf(user),
            streamBindings = listOf(StreamBindingResponseData(uuid = uuid(), streamUuid = stream.uuid, userUuid = user.uuid, role = "admin")),
        )
    }

    /**
     * Three feed messages with createdAt minutes 9, 8 and 7, so newest first. Each sits in its own
     * random stream and topic, and a next-page marker is added.
     */
    private fun timeline(name: String) = WorkspaceTimelineSnapshot(
        messages = (1..3).map { message(uuid(), uuid(), "$name feed $it", 10 - it) },
        nextPageMarker = "$name-page-2",
    )

    @Test
    fun workspaceSnapshotSurvivesARestartEncrypted() = runBlocking {
        val (store, database) = openStore()
        val snapshot = workspace("alice")
        // A user whose uuid is not a valid UUID is written but must not come back: the restored
        // snapshot equals the one without it.
        val invalidUser = UserResponseData(uuid = "not-a-uuid", username = "ghost")

        store.write("alice", snapshot.copy(users = snapshot.users + invalidUser))
        val restored = restart(database).read("alice")

        assertEquals(snapshot, restored)
        // The raw database file and its write-ahead log are read as text, and neither may contain
        // message text or a stream name in plain form.
        val path = context.getDatabasePath(RoomWorkspaceSnapshotStore.DATABASE_NAME)
        val stored = listOf(path, java.io.File("$path-wal")).filter { it.exists() }.joinToString { it.readBytes().decodeToString() }
        assertFalse(stored.contains("alice message") || stored.contains("alice-general"))
    }

    @Test
    fun timelineSurvivesARestartPerKind() = runBlocking {
        val (store, database) = openStore()
        val feed = timeline("alice")
        // 501 messages, one more than the stored limit, with a next-page marker.
        val long = WorkspaceTimelineSnapshot((1..501).map { message(uuid(), uuid(), "starred $it", 0) }, "more")

        store.writeTimeline("alice", WorkspaceTimelineKind.FEED, feed)
        store.writeTimeline("alice", WorkspaceTimelineKind.STARRED, long)
        val restarted = restart(database)

        assertEquals(feed, restarted.readTimeline("alice", WorkspaceTimelineKind.FEED))
        // Cut to the first 500; the marker pointed past the cut messages, so it is dropped.
        assertEquals(WorkspaceTimelineSnapshot(long.messages.take(500)), restarted.readTimeline("alice", WorkspaceTimelineKind.STARRED))
        // A kind never written reads as null, not as an empty timeline.
        assertNull(restarted.readTimeline("alice", WorkspaceTimelineKind.INBOX))
    }

    @Test
    fun oneAccountsRowsAreUnreadableAndUntouchedFromAnother() = runBlocking {
        val (store, database) = openStore()
        val alice = workspace("alice")
        val bob = workspace("bob")
        store.write("alice", alice)
        store.writeTimeline("alice", WorkspaceTimelineKind.FEED, timeline("alice"))
        store.write("bob", bob)

        // Alice's rows relabelled as Carol's: the payloads are bound to Alice and no longer open.
        val sql = database.openHelper.writableDatabase
        // These three tables hold alice's stream rows and her feed timeline.
        for (table in listOf("cached_streams", "cached_timelines", "cached_timeline_messages")) {
            sql.execSQL(
                "UPDATE $table SET owner_key_hash = ? WHERE owner_key_hash = ?",
                arrayOf(workspaceStorageKey("carol"), workspaceStorageKey("alice")),
            )
        }

        // Bob's rows were not touched and read back whole.
        assertEquals(bob, store.read("bob"))
        // The rows now filed under carol's hash do not open for carol, so reads yield null instead
        // of alice's data.
        assertNull(store.read("carol"))
        assertNull(store.readTimeline("carol", WorkspaceTimelineKind.FEED))
        // Alice reads back everything but her streams, whose rows now sit under carol's hash; the
        // other parts of her snapshot live in tables not changed here.
        assertEquals(alice.copy(streams = emptyList()), store.read("alice"))
    }

    @Test
    fun clearAccountRemovesOnlyThatAccountsRows() = runBlocking {
        val (store, _) = openStore()
        val alice = workspace("alice")
        val bob = workspace("bob")
        val bobFeed = timeline("bob")
        store.write("alice", alice)
        store.writeTimeline("alice", WorkspaceTimelineKind.FEED, timeline("alice"))
        store.write("bob", bob)
        store.writeTimeline("bob", WorkspaceTimelineKind.FEED, bobFeed)

        // Only alice is cleared; bob's snapshot and feed, written to the same tables, must read
        // back equal.
        store.clearAccount("alice")

        assertNull(store.read("alice"))
        assertNull(store.readTimeline("alice", WorkspaceTimelineKind.FEED))
        assertEquals(bob, store.read("bob"))
        assertEquals(bobFeed, store.readTimeline("bob", WorkspaceTimelineKind.FEED))
    }
}
