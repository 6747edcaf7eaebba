/*
 * Tests WorkspaceAPIClient against a local WorkspaceStubServer, with alice signed in as account-1
 * of project Acme. performRequest returns an ApiResult. Tests cover a successful keyed request, a
 * refresh and retry after the access token expires, and the end of the session when the refresh is
 * refused. They also cover a body over MAX_RESPONSE_BODY_BYTES and the mapping of error answers to
 * ApiErrorKind. The client gets the account and tokens through the UserViewModel passed to it.
 */
package ru.ixvomex.workspace.beta.data.remote

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.UserViewModelFactory
import ru.ixvomex.workspace.beta.data.WorkspaceAccount
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.data.remote.dto.MessageSortDirection
import ru.ixvomex.workspace.beta.data.remote.dto.MessagesRequest
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.StreamsRequest
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.UsersRequest
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class WorkspaceAPIClientTest {
    private val server = WorkspaceStubServer().start()
    private val workspace = server.workspace
    private val project = workspace.addProject("Acme")
    private val alice = workspace.addUser("alice", projectIds = listOf(project), fullName = "Alice A")
    private lateinit var user: UserViewModel
    private lateinit var client: WorkspaceAPIClient

    @Before
    fun signIn() = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        user = UserViewModelFactory(context).create(UserViewModel::class.java)
        // The client is built before the account is added, and the requests below still use
        // account-1's tokens.
        client = WorkspaceAPIClient(user)
        val tokens = workspace.issueTokens(alice.uuid, project)
        val account = WorkspaceAccount(
            accountId = "account-1", baseUrl = server.baseUrl, projectId = project, projectName = "Acme",
            email = null, userId = alice.uuid, login = "alice",
        )
        user.repo.addAccount(account, tokens.accessToken, tokens.refreshToken)
    }

    @After
    fun tearDown() {
        server.stop()
        Dispatchers.resetMain()
    }

    @Test
    fun keyedRequestOfTheStoredAccountReachesTheStandIn() = runBlocking {
        workspace.addUser("bob", projectIds = listOf(project))
        // Carol belongs to another project, so the listing for alice's project holds alice and
        // bob, in that order.
        workspace.addUser("carol", projectIds = listOf(workspace.addProject("Other")))

        val result = client.performRequest<_, List<UserResponseData>>(UsersRequest())

        assertEquals(listOf("alice", "bob"), (result as ApiResult.Success).value.map { it.username })
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheRequestRetried() = runBlocking {
        val general = workspace.addStream(project, "general", listOf(alice.uuid))
        // Read before expiry, to compare with the token after the refresh.
        val oldToken = user.repo.activeCredentialSnapshot().accessToken
        workspace.expireAccessTokens()

        val result = client.performRequest<_, List<Stream>>(StreamsRequest())

        assertEquals(listOf(general.uuid), (result as ApiResult.Success).value.map { it.uuid })
        // Exactly one call to the token endpoint: the refresh happens once and the retried request
        // succeeds.
        assertEquals(1, server.requests.count { it == "POST /api/core/v1/iam/token/" })
        val newToken = user.repo.activeCredentialSnapshot().accessToken
        assertNotEquals(oldToken, newToken)
        // The new token is also published on the view model's accessToken flow.
        assertEquals(newToken, user.accessToken.value)
    }

    @Test
    fun refusedRefreshEndsTheAccountSession() = runBlocking {
        workspace.expireAccessTokens()
        // Both the access and the refresh tokens are now refused, so the request cannot recover.
        workspace.revokeRefreshTokens(alice.uuid)

        val result = client.performRequest<_, List<Stream>>(StreamsRequest())

        assertEquals(ApiErrorKind.UNAUTHORIZED, (result as ApiResult.Error).error.kind)
        // Besides the UNAUTHORIZED error, the account is removed: no accounts, no active account,
        // and no refresh token in the credential store.
        assertTrue(user.accounts.value.isEmpty())
        assertNull(user.activeAccountId.value)
        assertNull(user.repo.credentialStore.read("account-1", ru.ixvomex.workspace.beta.data.Credential.REFRESH_TOKEN))
    }

    @Test
    fun bodyOverTheLimitIsAnErrorNotAValue() = runBlocking {
        // A full name of MAX_RESPONSE_BODY_BYTES characters alone pushes the users listing over
        // the limit.
        workspace.addUser("big", projectIds = listOf(project), fullName = "x".repeat(MAX_RESPONSE_BODY_BYTES.toInt()))

        val result = client.performRequest<_, List<UserResponseData>>(UsersRequest())

        // The result is the error value responseBodyTooLargeError builds, not a decoded list.
        assertEquals(responseBodyTooLargeError(), (result as ApiResult.Error).error)
    }

    @Test
    fun nonSuccessAnswersBecomeErrorsOfTheirKind() = runBlocking {
        // A stream with no members, which alice is not part of.
        val elsewhere = workspace.addStream(project, "private", emptyList())

        // The same stream is queried twice: with a page size of 50 the server answers not found,
        // with 1000 it answers with a validation error.
        val missing = client.performRequest<_, List<MessageResponse>>(MessagesRequest(elsewhere.uuid, null, 50, sortDirection = MessageSortDirection.DESCENDING))
        val invalid = client.performRequest<_, List<MessageResponse>>(MessagesRequest(elsewhere.uuid, null, 1000, sortDirection = MessageSortDirection.DESCENDING))

        val notFound = (missing as ApiResult.Error).error
        // Kind, code and HTTP status all come from the answer: NOT_FOUND with code not_found and
        // status 404.
        assertEquals(ApiErrorKind.NOT_FOUND to "not_found", notFound.kind to notFound.code)
        assertEquals(404, notFound.httpStatusCode)
        assertEquals(ApiErrorKind.VALIDATION, (invalid as ApiResult.Error).error.kind)
    }
}
