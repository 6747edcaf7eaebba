/*
 * Tests resolvePushAccountTarget, which picks the account a push should open by comparing the
 * push's server with each account's base URL. A single account on that server is chosen outright.
 * With several, selectedAccountId has to name one of them. With none, the result is null.
 */
package ru.ixvomex.workspace.beta.data.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import ru.ixvomex.workspace.beta.data.WorkspaceAccount

class PushAccountTargetTest {
    private fun account(id: String, baseUrl: String) = WorkspaceAccount(
        accountId = id, baseUrl = baseUrl, projectId = "p-$id", projectName = "Project $id",
        email = null, userId = "u-$id", login = id,
    )

    /**
     * A request for stream-1 on chat.example.org with no topic and -1 as the message id.
     */
    private val request = PushNavigationRequest.fromIntentFields("https://chat.example.org", "stream-1", null, -1)!!

    @Test
    fun theOnlyAccountOnThePushServerIsChosen() {
        // The second account's base URL differs in case, in the explicit port 443 and in a
        // trailing slash, yet it is taken as the push server.
        val accounts = listOf(account("a", "https://other.example.org"), account("b", "https://Chat.example.org:443/"))

        assertEquals("b", resolvePushAccountTarget(request, accounts, selectedAccountId = null)?.accountId)
    }

    @Test
    fun severalAccountsOnThePushServerWaitForTheUsersChoice() {
        val accounts = listOf(account("a", "https://chat.example.org"), account("b", "https://chat.example.org/"))

        // Two accounts on the push server and no selection give null.
        assertNull(resolvePushAccountTarget(request, accounts, selectedAccountId = null))
        assertEquals("b", resolvePushAccountTarget(request, accounts, selectedAccountId = "b")?.accountId)
    }

    @Test
    fun noAccountOnThePushServerGivesNoTarget() {
        // http on the same host counts as another server, so neither account matches, and a
        // selection of an account on a different server is not taken.
        val accounts = listOf(account("a", "https://other.example.org"), account("b", "http://chat.example.org"))

        assertNull(resolvePushAccountTarget(request, accounts, selectedAccountId = "a"))
    }
}
