/*
 * Checks that signing one account out removes every piece of local state kept under that account
 * id, while another account's state stays intact. The test seeds two accounts through the same
 * UserViewModel. Each gets a conversation draft, a realtime cursor, a workspace snapshot and an
 * attachment cache file. It then removes one account and reads each store back per account.
 */
package ru.ixvomex.workspace.beta.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.UserViewModelFactory
import ru.ixvomex.workspace.beta.data.remote.dto.Stream

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AccountSignOutTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun signingAnAccountOutWipesOnlyItsLocalState() = runBlocking {
        // Main is replaced with an unconfined test dispatcher before the view model is created, so
        // work the view model starts on Main runs inline inside runBlocking; tearDown resets it.
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val user = UserViewModelFactory(context).create(UserViewModel::class.java)
        // Both ids get the same kinds of state, so each check on the removed account below has a
        // matching check on the one that stays.
        for (id in listOf("account-2", "account-1")) {
            user.repo.addAccount(
                WorkspaceAccount(id, "https://workspace.test", "p", "Project", null, "user-$id", "login-$id"),
                accessToken = "access-$id",
                refreshToken = "refresh-$id",
            )
            user.conversationStateStore.write(id, "s1", PersistedConversationState("s1", draft = PersistedComposerDraft("draft of $id")))
            user.realtimeCursorStore.write(id, PersistedRealtimeCursor("generation", 3))
            user.workspaceSnapshotStore.write(id, WorkspaceSnapshot(streams = listOf(Stream(uuid = "s1", name = "general"))))
            // The cache file's content is the account id itself, so its size in bytes equals the
            // id's length; the final size check relies on this.
            File(accountAttachmentCacheDirectory(context.cacheDir, id).apply { mkdirs() }, "file.bin").writeText(id)
        }

        // It must return true, and the assertions read the stores straight after it returns.
        assertTrue(user.removeActiveAccountIfOwnerAndWait("account-1"))

        assertEquals(listOf("account-2"), user.accounts.value.map { it.accountId })
        assertNull(user.conversationStateStore.read("account-1", "s1"))
        assertNull(user.realtimeCursorStore.read("account-1"))
        assertNull(user.workspaceSnapshotStore.read("account-1"))
        assertFalse(accountAttachmentCacheDirectory(context.cacheDir, "account-1").exists())
        assertEquals("draft of account-2", user.conversationStateStore.read("account-2", "s1")?.draft?.text)
        assertNotNull(user.realtimeCursorStore.read("account-2"))
        assertEquals(listOf("s1"), user.workspaceSnapshotStore.read("account-2")?.streams?.map { it.uuid })
        // "account-2" has 9 ASCII characters, so the cache must hold exactly 9 bytes: the one file
        // written above and nothing else.
        assertEquals(1L * "account-2".length, accountAttachmentCacheSizeBytes(context.cacheDir, "account-2"))
    }
}
