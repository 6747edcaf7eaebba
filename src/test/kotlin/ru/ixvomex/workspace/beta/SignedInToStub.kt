package ru.ixvomex.workspace.beta

import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import ru.ixvomex.workspace.beta.data.ApiKeyRepository
import ru.ixvomex.workspace.beta.data.EventsRepository
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.stub.WorkspaceStubServer

/** The app's own objects for one account signed in to the stand-in server, as the activity builds them. */
class SignedInToStub(val user: UserViewModel, val client: WorkspaceAPIClient, val events: EventsRepository, val accessToken: String)

/** Saves [userUuid]'s tokens for [projectId] as "account-1" and builds the client and realtime repository on it. */
suspend fun signInToStub(
    context: Context,
    server: WorkspaceStubServer,
    projectId: String,
    projectName: String,
    userUuid: String,
    login: String,
): SignedInToStub {
    val issued = server.workspace.issueTokens(userUuid, projectId)
    // Stored before the app's state starts, as on a later launch: a write while that state's first
    // reads run may go unseen by them.
    ApiKeyRepository(context).addAccount(
        WorkspaceAccount("account-1", server.baseUrl, projectId, projectName, null, userUuid, login),
        issued.accessToken,
        issued.refreshToken,
    )
    val user = UserViewModelFactory(context).create(UserViewModel::class.java)
    val client = WorkspaceAPIClient(user)
    return SignedInToStub(user, client, EventsRepository().also { it.client = client }, issued.accessToken)
}

/** The account store of [activity], the one its screens read. */
fun userViewModelOf(activity: MainActivity): UserViewModel =
    ViewModelProvider(activity, UserViewModelFactory(activity.applicationContext))[UserViewModel::class.java]

/** Stores [userUuid]'s tokens for [projectId] in [activity]'s account store as a sign-in does, which makes the account active; gives its id. */
fun signInOnScreen(
    activity: MainActivity,
    server: WorkspaceStubServer,
    userUuid: String,
    projectId: String,
    login: String,
    accountId: String = "acme",
    projectName: String = "Acme",
    baseUrl: String = server.baseUrl,
): String = runBlocking {
    val tokens = server.workspace.issueTokens(userUuid, projectId)
    userViewModelOf(activity).repo.addAccount(
        WorkspaceAccount(accountId, baseUrl, projectId, projectName, null, userUuid, login), tokens.accessToken, tokens.refreshToken,
    )
    accountId
}

/** Taps the bottom bar's [label] tab once the bar shows it. */
fun ComposeTestRule.openTab(label: String) {
    waitUntil(15_000) { onAllNodes(hasContentDescription(label)).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription(label).performClick()
}
