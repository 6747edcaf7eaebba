/*
 * Shows one channel's details from ChannelInfoViewModel: the name and description from its stream
 * flow, a notifications switch, and the member list, where each member opens a user-info route.
 * Removing a member goes through a confirmation dialog held in local state. Adding opens a picker
 * that offers only users not yet in the channel. Both actions call the view model and close their
 * dialog at once, and the list refreshes when the view model reloads its members. The add and
 * remove buttons stay disabled while the view model reports busy.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.ui.Avatar
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/** Channel header, notifications switch, member list with remove, and the add-members picker. */
@Composable
fun ChannelInfoScreen(viewModel: ChannelInfoViewModel, navController: NavHostController) {
    val stream by viewModel.stream.collectAsState()
    val members by viewModel.members.collectAsState()
    val users by viewModel.users.collectAsState()
    val loading by viewModel.membersLoading.collectAsState()
    val error by viewModel.membersError.collectAsState()
    val muted by viewModel.muted.collectAsState()
    val busy by viewModel.busy.collectAsState()
    val baseUrl by viewModel.baseUrl.collectAsState()
    // Local dialog state: picking shows the add picker, and removing holds the member awaiting
    // confirmation, with null meaning no dialog.
    var picking by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<ChannelMember?>(null) }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = PopBackStackAction(navController)) { Text("Назад") }
            // The name stays blank until a streams fetch succeeds and the stream matching the view
            // model's uuid arrives.
            Text(stream?.name ?: "", Modifier.weight(1f))
            TextButton(onClick = { picking = true }, enabled = !busy) { Text("Добавить") }
        }
        stream?.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Без уведомлений", Modifier.weight(1f))
            // The new checked value is ignored; the switch shows viewModel.muted, so it flips only
            // when that flow changes.
            Switch(checked = muted, onCheckedChange = { ToggleMutedAction(viewModel)() })
        }
        when {
            // The spinner shows only on a load that has nothing to show yet; a reload after an add
            // or remove keeps the current list on screen.
            loading && members.isEmpty() -> CircularProgressIndicator()
            // Checked after the first-load case, so an error replaces the list with its message
            // and a retry button.
            error != null -> Column {
                Text(error ?: "")
                TextButton(onClick = RetryMembersAction(viewModel)) { Text("Повторить") }
            }
            else -> LazyColumn(Modifier.fillMaxWidth()) {
                // Rows are keyed by binding uuid, so each row keeps its identity across reloads.
                items(members, key = { it.bindingUuid }) { member ->
                    Row(Modifier.clickable {
                        navController.navigate(ChatFlow.ChatUserInfo(member.user.displayableName(), member.user.uuid, member.user.avatar, member.user.email))
                    }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(member.user.avatar, baseUrl ?: "", null, member.user.displayableName(), 32, false)
                        Column(Modifier.weight(1f).padding(start = 10.dp)) {
                            Text(member.user.displayableName())
                            Text(member.role)
                        }
                        TextButton(onClick = { removing = member }, enabled = !busy) { Text("Удалить") }
                    }
                }
            }
        }
    }
    removing?.let { member ->
        AlertDialog(
            onDismissRequest = { removing = null },
            title = { Text("Удалить ${member.user.displayableName()} из канала?") },
            confirmButton = { TextButton(onClick = { viewModel.removeMember(member); removing = null }) { Text("Удалить") } },
            dismissButton = { TextButton(onClick = { removing = null }) { Text("Отмена") } },
        )
    }
    if (picking) {
        // Candidates are all users whose uuid matches no current member; the trailing lambda
        // clears picking on dismiss and after confirm.
        AddMembersDialog(viewModel, users.filter { user -> members.none { it.user.uuid == user.uuid } }, busy, baseUrl) { picking = false }
    }
}

@Composable
private fun AddMembersDialog(
    viewModel: ChannelInfoViewModel,
    candidates: List<ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData>,
    busy: Boolean,
    baseUrl: String?,
    onDismiss: () -> Unit,
) {
    // The selection is a list of uuids remembered inside the dialog, so it starts empty on each
    // opening, because the dialog leaves composition while picking is false.
    val selected = remember { mutableStateOf(listOf<String>()) }
    var query by remember { mutableStateOf("") }
    // Matches the trimmed query against display name or username, ignoring case; a blank query
    // trims to empty, which every string contains, so all candidates show. E.g. the query " ann "
    // matches the username "joanna".
    val shown = candidates.filter { it.displayableName().contains(query.trim(), ignoreCase = true) || it.username.contains(query.trim(), ignoreCase = true) }
    // Built on each recomposition from the current filtered list, so its index lookups stay in
    // step with shown.
    val rowContent = MemberCandidateItem(shown, busy, selected, baseUrl, LocalWorkspaceColorsPalette.current)
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { viewModel.addMembers(selected.value); onDismiss() },
                enabled = selected.value.isNotEmpty() && !busy,
            ) { Text("Добавить") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
        text = {
            Column {
                OutlinedTextField(value = query, onValueChange = { query = it }, placeholder = { Text("Поиск") })
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Keys come from user uuids, and the content type is null for every row, so
                    // all rows share one type.
                    items(shown.size, key = MemberCandidateKey({ it.uuid }, shown), contentType = MemberCandidateContentType(NullMemberCandidateContentType, shown)) { index ->
                        rowContent.invoke(this, index)
                    }
                }
            }
        },
    )
}
