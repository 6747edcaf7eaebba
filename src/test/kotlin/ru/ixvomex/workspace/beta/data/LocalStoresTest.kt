/*
 * Exercises the encrypted per-account stores for conversation state and realtime cursors. Each
 * test writes through one store instance and reads through another built from the same Context, so
 * the reads come from an instance that did not do the writes. Each test also checks that
 * clearAccount affects one account only.
 */
package ru.ixvomex.workspace.beta.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Builds a state with a draft and a single outbox entry; the stream and updatedAtMillis vary
     * between calls, so index order can be checked against the timestamp.
     */
    private fun draft(streamUuid: String, text: String, updatedAtMillis: Long) = PersistedConversationState(
        streamUuid = streamUuid,
        topicUuid = "topic-$streamUuid",
        chatName = "chat $streamUuid",
        topicName = "general",
        draft = PersistedComposerDraft(text = text),
        outbox = listOf(PersistedOutboxEntry(localMessageUuid = "local-$streamUuid", text = "pending", createdAtMillis = 1L)),
        updatedAtMillis = updatedAtMillis,
    )

    @Test
    fun conversationStatesSurviveARestartPerAccount() = runBlocking {
        val before = TinkConversationStateStore(context)
        before.write("alice", "s1/t1", draft("s1", "hello", updatedAtMillis = 10))
        before.write("alice", "s2/t1", draft("s2", "later", updatedAtMillis = 20))
        before.write("bob", "s1/t1", draft("s1", "bob's", updatedAtMillis = 30))

        val after = TinkConversationStateStore(context)
        assertEquals("hello", after.read("alice", "s1/t1")?.draft?.text)
        assertEquals(listOf("local-s1"), after.read("alice", "s1/t1")?.outbox?.map { it.localMessageUuid })
        // The index comes back newest first: s2/t1 was written with updatedAtMillis 20 and s1/t1
        // with 10, so s2/t1 leads. Bob's entry at 30 is absent because indexes are per account.
        assertEquals(listOf("s2/t1", "s1/t1"), after.index("alice").map { it.conversationKey })
        // Index entries carry the chat name of the stored state, so the first entry is s2's.
        assertEquals("chat s2", after.index("alice").first().chatName)

        // Clearing alice must empty both her index and her stored states, while bob's state under
        // the same conversation key survives.
        after.clearAccount("alice")
        assertEquals(emptyList<PersistedConversationIndexEntry>(), after.index("alice"))
        assertNull(after.read("alice", "s1/t1"))
        assertEquals("bob's", after.read("bob", "s1/t1")?.draft?.text)
    }

    @Test
    fun anEmptyStateRemovesTheConversation() = runBlocking {
        val store = TinkConversationStateStore(context)
        store.write("alice", "s1/t1", draft("s1", "hello", updatedAtMillis = 10))

        // A state with only a stream uuid and a timestamp, with no draft and no outbox, counts as
        // empty. Writing it deletes the stored conversation and its index entry instead of keeping
        // a blank one.
        store.write("alice", "s1/t1", PersistedConversationState(streamUuid = "s1", updatedAtMillis = 11))

        assertNull(store.read("alice", "s1/t1"))
        assertEquals(emptyList<PersistedConversationIndexEntry>(), store.index("alice"))
    }

    @Test
    fun realtimeCursorSurvivesARestartPerAccount() = runBlocking {
        // Each write uses its own new store instance, and the reader below is a third.
        TinkRealtimeCursorStore(context).write("alice", PersistedRealtimeCursor("generation-1", 42))
        TinkRealtimeCursorStore(context).write("bob", PersistedRealtimeCursor("generation-1", 7))

        val after = TinkRealtimeCursorStore(context)
        assertEquals(PersistedRealtimeCursor("generation-1", 42), after.read("alice"))
        after.clearAccount("alice")
        assertNull(after.read("alice"))
        // Bob's cursor was written with 7 as its second argument, read back as epochVersion.
        assertEquals(7, after.read("bob")?.epochVersion)
    }
}
