package ru.ixvomex.workspace.beta.data.navigation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ixvomex.workspace.beta.data.WorkspaceAccount

class WorkspaceDeepLinkTest {
    @Test
    fun linksOfEachTargetKindAreParsed() {
        val server = "https://chat.example.org"

        assertEquals(
            WorkspaceDeepLink(WorkspaceDeepLinkTarget.Stream("s-1"), "org-1", server),
            parseWorkspaceDeepLink("$server/workspace/org-1/streams/s-1"),
        )
        // The host is lowercased, the default port 443 is dropped, and a trailing slash, query and
        // fragment are ignored, so the server equals the plain origin.
        assertEquals(
            WorkspaceDeepLink(WorkspaceDeepLinkTarget.Topic("s-1", "t-2"), "org-1", server),
            parseWorkspaceDeepLink("https://Chat.Example.org:443/workspace/org-1/streams/s-1/topics/t-2/?from=share#top"),
        )
        // A non-default port stays part of the server.
        assertEquals(
            WorkspaceDeepLink(WorkspaceDeepLinkTarget.Message("m-3"), "org-1", "https://chat.example.org:8443"),
            parseWorkspaceDeepLink("https://chat.example.org:8443/workspace/org-1/messages/m-3"),
        )
    }

    @Test
    fun malformedLinksAreRefused() {
        // Refused in order: plain http, no host, a first segment other than workspace, a missing
        // stream id, a missing topic id, an extra segment after a message id, an empty
        // organization, an encoded slash inside an id, and text that is not a URL.
        listOf(
            "http://chat.example.org/workspace/org-1/streams/s-1",
            "https:///workspace/org-1/streams/s-1",
            "https://chat.example.org/other/org-1/streams/s-1",
            "https://chat.example.org/workspace/org-1/streams",
            "https://chat.example.org/workspace/org-1/streams/s-1/topics",
            "https://chat.example.org/workspace/org-1/messages/m-3/extra",
            "https://chat.example.org/workspace//streams/s-1",
            "https://chat.example.org/workspace/org-1/streams/s%2F1",
            "not a link",
        ).forEach { link -> assertNull(link, parseWorkspaceDeepLink(link)) }
    }

    @Test
    fun linkMatchesAccountsOfItsOrganizationOnItsServer() {
        val link = parseWorkspaceDeepLink("https://chat.example.org/workspace/org-1/streams/s-1")!!
        // Only projectId and baseUrl vary; the account id is built from both so each account
        // differs.
        fun account(projectId: String, baseUrl: String) = WorkspaceAccount(
            accountId = "$projectId@$baseUrl", baseUrl = baseUrl, projectId = projectId, projectName = "Acme",
            email = null, userId = "u-1", login = "alice",
        )

        // A trailing slash on the account's base URL still matches the link's server.
        assertTrue(link.matches(account("org-1", "https://chat.example.org/")))
        assertFalse(link.matches(account("org-2", "https://chat.example.org")))
        assertFalse(link.matches(account("org-1", "https://other.example.org")))
    }
}
