/*
 * Lists the chat folders from ChatViewModel and switches, on a local page value, between that list
 * and a create page that shows a folder form above the subscribed chats to pick from. Every change
 * goes to the view model through selectFolder, recolorFolder, renameFolder, deleteFolder or
 * createFolder, and the list itself comes back through its folders flow. Picks for a new folder
 * live in local state until the form submits them, and a rename runs in a dialog kept outside the
 * list.
 */
package ru.ixvomex.workspace.beta.modules.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import ru.ixvomex.workspace.beta.data.remote.dto.FolderResponseData
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.modules.chatchannels.ChatViewModel
import ru.ixvomex.workspace.beta.ui.Avatar
import ru.ixvomex.workspace.beta.ui.CreateFolder
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

/**
 * The colour cycle for the Цвет button, beginning with null for no colour. A tap moves a folder to
 * the next entry and wraps: from null (index 0) to index 1, and from the last (index 5) to (5 + 1)
 * % 6 = 0. A value not in the list gives indexOf -1, so (-1 + 1) % 6 = 0, which is null.
 */
private val folderColors: List<Long?> = listOf(null, 0xFF2F6FEDL, 0xFF2E9E5BL, 0xFFF08A24L, 0xFFE5484DL, 0xFF8E5CE6L)

/**
 * The chat folders: open one in the chat list, rename, recolour or delete it, or create one from
 * a title and the chats picked for it.
 */
@Composable
fun FolderDisplayScreen(
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onFolderSelected: () -> Unit,
    onBackToChats: () -> Unit,
) {
    val colors = LocalWorkspaceColorsPalette.current
    val folders by viewModel.folders.collectAsState()
    val streams by viewModel.subscribedStreams.collectAsState()
    val baseUrl by viewModel.baseUrl.collectAsState()
    val peers by viewModel.directChatPeers.collectAsState()
    // Page, rename target and picks are kept with plain remember, so leaving the screen resets
    // them to the list, no dialog and no picks.
    var page by remember { mutableStateOf(FolderDisplayPage.LIST) }
    var renaming by remember { mutableStateOf<FolderResponseData?>(null) }
    // Held as the state object rather than a delegated value, so the same object can be handed to
    // streamItem for each chat row below.
    val selectedUuids = remember { mutableStateOf(listOf<String>()) }

    LazyColumn(Modifier.fillMaxSize().background(colors.background)) {
        item {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // On the create page Назад only returns to the list, without clearing the picks;
                // on the list it calls onBack.
                TextButton(onClick = { if (page == FolderDisplayPage.CREATE) page = FolderDisplayPage.LIST else onBack() }) { Text("Назад") }
                Text("Папки", fontWeight = FontWeight.Bold, color = colors.textHeaders, modifier = Modifier.weight(1f).clickable(onClick = onBackToChats))
                if (page == FolderDisplayPage.LIST) TextButton(onClick = { page = FolderDisplayPage.CREATE }) { Text("Создать папку") }
            }
        }
        when (page) {
            // Rows are keyed by folder uuid, which LazyColumn requires to be unique among the
            // folders.
            FolderDisplayPage.LIST -> items(folders, key = { it.uuid }) { folder ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        viewModel.selectFolder(folder)
                        onFolderSelected()
                    }.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A folder with no colour value draws its dot in the palette's iconDisable
                    // colour.
                    Box(Modifier.size(12.dp).background(folder.backgroundColorValue?.let { Color(it) } ?: colors.iconDisable, CircleShape))
                    Text(folder.title, color = colors.textHeaders, modifier = Modifier.weight(1f).padding(start = 8.dp))
                    TextButton(onClick = {
                        val next = folderColors[(folderColors.indexOf(folder.backgroundColorValue) + 1) % folderColors.size]
                        viewModel.recolorFolder(folder, next)
                    }) { Text("Цвет") }
                    // This only sets the rename target; the dialog below the list appears while it
                    // is non-null.
                    TextButton(onClick = { renaming = folder }) { Text("Изменить") }
                    TextButton(onClick = { viewModel.deleteFolder(folder) }) { Text("Удалить", color = colors.indicatorRed) }
                }
            }
            FolderDisplayPage.CREATE -> {
                item {
                    // A submitted form creates the folder with the picked chat uuids, empties the
                    // picks and goes back to the list. Dismissing only goes back and keeps the
                    // picks.
                    CreateFolder(onCreateButtonTap = { title ->
                        viewModel.createFolder(title, selectedUuids.value)
                        selectedUuids.value = emptyList()
                        page = FolderDisplayPage.LIST
                    }, onDismiss = { page = FolderDisplayPage.LIST })
                }
                // Chats are addressed by index into streams and keyed by their uuid. The avatar
                // looks up the chat's uuid in peers; with no peer it gets no avatar urn and uses
                // the chat's own name.
                items(streams.size, key = { streams[it].uuid }) { index ->
                    streamItem(streams, index, false, selectedUuids) { stream ->
                        Avatar(avatarUrn = peers[stream.uuid]?.avatar, baseUrl = baseUrl.orEmpty(), color = null, name = peers[stream.uuid]?.displayableName() ?: stream.name, size = 32, hasPadding = false)
                    }
                }
            }
        }
    }
    // The rename dialog sits outside the LazyColumn and shows whenever renaming is set. Submit,
    // dismiss and an outside dismiss all clear it, and the form starts from the folder's current
    // title.
    renaming?.let { folder ->
        Dialog(onDismissRequest = { renaming = null }) {
            CreateFolder(
                onCreateButtonTap = { title ->
                    viewModel.renameFolder(folder, title)
                    renaming = null
                },
                onDismiss = { renaming = null },
                initialName = folder.title,
                title = "Переименовать папку",
                submitLabel = "Сохранить",
            )
        }
    }
}

/** A chat that can be picked for a folder. */
@Composable
fun FolderSelectableChatRow(
    stream: Stream,
    selected: Boolean,
    enabled: Boolean,
    onToggleSelection: (Boolean) -> Unit,
    avatar: @Composable () -> Unit,
) {
    // A tap on the row and a tap on the checkbox both report the opposite of selected through
    // onToggleSelection; with enabled false, neither reacts.
    Row(
        Modifier.fillMaxWidth().clickable(enabled = enabled) { onToggleSelection(!selected) }.padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        avatar()
        Text(stream.name, color = LocalWorkspaceColorsPalette.current.textHeaders, modifier = Modifier.weight(1f).padding(start = 8.dp))
        Checkbox(checked = selected, onCheckedChange = onToggleSelection, enabled = enabled)
    }
}
