/*
 * Shows a close button, the load state of the users view model and a lazy list of its users. An
 * error offers a retry bound to that same view model, and the spinner shows only while loading
 * with no users yet. UserCell draws one user as avatar, display name and @username, and reports
 * taps to onUserSelected.
 */
package ru.ixvomex.workspace.beta.modules.users

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState
import ru.ixvomex.workspace.beta.ui.Avatar

/** The workspace's users; tapping one hands it to [onUserSelected]. */
@Composable
fun UsersScreen(viewModel: UsersViewModel, onUserSelected: (UserResponseData) -> Unit, onClose: () -> Unit) {
    val users by viewModel.users.collectAsState()
    val state by viewModel.state.collectAsState()
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TextButton(onClick = onClose, content = UsersScreenComposableSingletons.closeLabel)
        when (val current = state) {
            is QueryState.Error -> Column {
                Text(current.message)
                TextButton(onClick = retryAction(viewModel), content = UsersScreenComposableSingletons.retryLabel)
            }
            // Idle is treated like Loading; once users are present, the list alone is shown and no
            // spinner.
            QueryState.Loading, QueryState.Idle -> if (users.isEmpty()) CircularProgressIndicator()
            // Success adds nothing above the list.
            QueryState.Success -> Unit
        }
        // The list is built in every state, so on an error any users loaded earlier stay visible
        // below the message.
        val content = userItemContent(users, onUserSelected, viewModel)
        LazyColumn(Modifier.fillMaxWidth()) {
            // Items are keyed by user uuid, so rows keep their identity when the list reloads.
            items(users.size, key = { users[it].uuid }, itemContent = content)
        }
    }
}

/** One user row: avatar, display name and username. */
@Composable
fun UserCell(user: UserResponseData, onUserSelected: (UserResponseData) -> Unit, viewModel: UsersViewModel) {
    // The base URL comes from the client's user view model; a null value is passed to Avatar as an
    // empty string.
    val baseUrl by viewModel.client.userViewModel.baseUrl.collectAsState()
    Row(
        Modifier.fillMaxWidth().clickable { onUserSelected(user) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Avatar(user.avatar, baseUrl.orEmpty(), null, user.displayableName(), 32, false)
        Column(Modifier.padding(start = 10.dp)) {
            Text(user.displayableName())
            // The username is shown raw with an @ prefix, next to the display name above.
            Text("@${user.username}")
        }
    }
}
