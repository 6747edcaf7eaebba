/*
 * Tests ChooseServerViewModel against a running stub server. Each address is entered with
 * onAddressChange and checked with onConnectClick, and the result is read from queryState, from
 * knownServers and from the base URL that UserViewModel keeps. A success stores the normalised
 * address, while each kind of failure ends in its own error message and leaves no base URL.
 */
package ru.ixvomex.workspace.beta.modules.chooseserver

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixvomex.workspace.beta.UserViewModel
import ru.ixvomex.workspace.beta.UserViewModelFactory
import ru.ixvomex.workspace.beta.data.remote.WorkspaceAPIClient
import ru.ixvomex.workspace.stub.WorkspaceStubServer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChooseServerTest {
    private val server = WorkspaceStubServer().start()
    private lateinit var user: UserViewModel
    private lateinit var viewModel: ChooseServerViewModel

    @Before
    fun setUp() {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        user = newUserViewModel(ApplicationProvider.getApplicationContext())
        viewModel = ChooseServerViewModel(WorkspaceAPIClient(user), user)
    }

    @After
    fun tearDown() {
        server.stop()
        Dispatchers.resetMain()
    }

    @Test
    fun checkedServerIsSelectedAndListedAmongTheKnownOnes() = runBlocking {
        // The trailing slashes are added on purpose: the stored address is expected without them.
        viewModel.onAddressChange("${server.baseUrl}//")

        assertTrue(viewModel.onConnectClick())

        assertEquals(server.baseUrl, user.baseUrl.value)
        assertEquals(listOf(server.baseUrl), withTimeout(5_000) { viewModel.knownServers.first { it.isNotEmpty() } })
    }

    @Test
    fun emptyForeignAndUnreachableAddressesEndOnTheirMessages() = runBlocking {
        // A server that is started and stopped at once gives an address that nothing answers.
        val stopped = WorkspaceStubServer().start().also { it.stop() }
        val messages = listOf("  ", "${server.baseUrl}/elsewhere", stopped.baseUrl).map { address ->
            viewModel.onAddressChange(address)
            viewModel.onConnectClick()
            (viewModel.queryState.value as QueryState.Error).message
        }

        assertEquals(
            listOf("Введите адрес сервера", "По этому адресу нет сервера Workspace", "Сервер недоступен"),
            messages,
        )
        // None of the three failures stores an address.
        assertNull(user.baseUrl.value)
    }

    /**
     * Returns once the stored state is loaded, as the app's screen waits for it before any action: a
     * write while the state's first reads run may go unseen by them.
     */
    private fun newUserViewModel(context: Context): UserViewModel =
        UserViewModelFactory(context).create(UserViewModel::class.java)
            .also { runBlocking { it.isAccessTokenLoaded.first { loaded -> loaded } } }
}
