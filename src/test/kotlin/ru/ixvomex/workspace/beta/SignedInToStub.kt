package ru.ixvomex.workspace.beta

import android.content.Context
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
    val user = UserViewModelFactory(context).create(UserViewModel::class.java)
    val issued = server.workspace.issueTokens(userUuid, projectId)
    user.repo.addAccount(
        WorkspaceAccount("account-1", server.baseUrl, projectId, projectName, null, userUuid, login),
        issued.accessToken,
        issued.refreshToken,
    )
    val client = WorkspaceAPIClient(user)
    return SignedInToStub(user, client, EventsRepository().also { it.client = client }, issued.accessToken)
}
