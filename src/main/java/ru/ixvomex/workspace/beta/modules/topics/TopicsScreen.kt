/*
 * Shows the topics of one channel and the dialogs to create, rename and manage them, all driven by
 * flows that TopicsViewModel exposes. TopicsScreen collects the topic headers, the load state, the
 * action error, the busy flag and the last action result, then shows a spinner, an error with
 * retry, an empty message or a lazy list of TopicHeaderRow items. Which dialog is open is kept in
 * saveable local state keyed by topic uuid. Each view model action returns a value that is held as
 * the pending request id until a result with the same id arrives; on success, that result closes
 * the matching dialog. Tapping a row records the topic title in the view model and navigates to
 * the chat route, and a long press opens the actions dialog.
 */
package ru.ixvomex.workspace.beta.modules.topics

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import ru.ixvomex.workspace.beta.ChatFlow
import ru.ixvomex.workspace.beta.modules.chatchannels.TopicHeader
import ru.ixvomex.workspace.beta.modules.chooseserver.QueryState
import ru.ixvomex.workspace.beta.ui.TopicActionsDialog
import ru.ixvomex.workspace.beta.ui.TopicNameDialog
import ru.ixvomex.workspace.beta.ui.theme.localWorkspaceColorsPalette

/**
 * Top-level screen. Everything except dialog visibility and the pending request id comes from view
 * model flows, so the screen redraws whenever any of those flows emits.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopicsScreen(
    topicsViewModel: TopicsViewModel,
    navController: NavHostController
) {

    val palette = localWorkspaceColorsPalette.current

    val topicHeaders by topicsViewModel.topicHeaders.collectAsState()
    val queryState by topicsViewModel.state.collectAsState()
    val actionError by topicsViewModel.actionError.collectAsState()
    val actionInProgress by topicsViewModel.actionInProgress.collectAsState()
    val actionResult by topicsViewModel.lastActionResult.collectAsState()
    // Only uuids and flags are saved, not topic objects. Each dialog looks up its topic again on
    // every recomposition through topicsViewModel.topic, so it always shows the current data.
    var createDialogOpen by rememberSaveable { mutableStateOf(false) }
    var managedTopicUuid by rememberSaveable { mutableStateOf<String?>(null) }
    var topicToRenameUuid by rememberSaveable { mutableStateOf<String?>(null) }
    // A null value means no action is waiting. Every confirm callback below checks both this and
    // actionInProgress, so a second tap cannot start a second request while the first is still
    // unresolved.
    var pendingActionRequestId by rememberSaveable { mutableStateOf<Long?>(null) }
    val backStackEntry by navController.currentBackStackEntryAsState()
    // This is null while there is no back stack entry; otherwise it follows the "from_detail_back"
    // key in that entry's saved state, which defaults to false.
    val cameBack = backStackEntry?.savedStateHandle?.getStateFlow("from_detail_back", false)?.collectAsState()
    // Returning from a topic detail clears the current topic and consumes the flag
    LaunchedEffect(cameBack?.value) {
        // The effect is keyed on the flag's value, so it runs only when the value changes. Setting
        // the flag back to false reruns it once, and that run does nothing.
        if (cameBack?.value == true) {
            topicsViewModel.setCurrentTopicName("")
            backStackEntry?.savedStateHandle?.set("from_detail_back", false)
        }
    }
    // Closes the matching dialog once the pending action has succeeded
    LaunchedEffect(actionResult, pendingActionRequestId) {
        // This runs again when either the result or the pending id changes. A result whose
        // requestId does not match is ignored: if the pending id is 7, a late result with id 6
        // changes nothing.
        val result = actionResult ?: return@LaunchedEffect
        if (result.requestId != pendingActionRequestId) return@LaunchedEffect
        // The pending id is cleared even on failure, so the user can confirm again. A failed
        // result leaves its dialog open.
        pendingActionRequestId = null
        if (!result.success) return@LaunchedEffect
        // For example, a pending id of 7 and a successful result {requestId 7, kind "create"}
        // close the create dialog. Any kind not listed here only clears the pending id.
        when (result.kind) {
            "create" -> createDialogOpen = false
            "rename" -> topicToRenameUuid = null
            "mark_read", "toggle_done", "notifications" -> managedTopicUuid = null
        }
    }

    // The top bar's back icon pops the navigation stack, and its text button only opens the create
    // dialog. The topic is created later, from that dialog's confirm.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(topicsViewModel.channelName)
                },
                navigationIcon = {
                    IconButton(onClick = { navController.popBackStack() }) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = "Back"
                        )
                    }
                },
                actions = {
                    TextButton(onClick = { createDialogOpen = true }) {
                        Text("Создать")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = palette.surface,
                    titleContentColor = palette.textHeaders
                )
            )
        }
    ) { paddingValues ->

        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = paddingValues.calculateStartPadding(LocalLayoutDirection.current),
                    end = paddingValues.calculateEndPadding(LocalLayoutDirection.current),
                    top = paddingValues.calculateTopPadding(),
                    bottom = 0.dp
                ),
            contentAlignment = Alignment.Center
        ) {
            // The outer Box drops the scaffold's bottom padding, so the content reaches the screen
            // bottom. imePadding here keeps the list and messages above the on-screen keyboard.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .imePadding()
                    .background(palette.surface)
            ) {

                // The error banner sits above whatever the query state shows, and it stays until
                // clearActionError resets actionError to null.
                actionError?.let { error ->

                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .background(palette.infoCardBackground, RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {

                        // Weight 1f gives the message all the width the OK button leaves, so the
                        // button stays at the end of the banner.
                        Text(
                            text = error,
                            color = palette.indicatorRed,
                            modifier = Modifier.weight(1f)
                        )

                        TextButton(
                            onClick = topicsViewModel::clearActionError
                        ) {

                            Text("OK")
                        }
                    }
                }

                // Binding st lets the Error branch read the message through a smart cast. Idle and
                // Loading both show the spinner.
                when (val st = queryState) {

                    is QueryState.Idle, is QueryState.Loading -> {

                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {

                            CircularProgressIndicator()
                        }
                    }

                    is QueryState.Error -> {

                        Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {

                            Text(
                                text = st.message,
                                color = palette.indicatorRed
                            )

                            // This hands the reload to the view model. The screen then follows
                            // whatever state the view model emits next.
                            TextButton(
                                onClick = topicsViewModel::retry
                            ) {

                                Text("Повторить")
                            }
                        }
                    }

                    is QueryState.Success -> {

                        // Emptiness is checked only once the state is Success, because
                        // topicHeaders is a separate flow from the load state.
                        if (topicHeaders.isEmpty()) {

                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {

                                Text(
                                    text = "В этом канале пока нет топиков",
                                    color = palette.textAdditional50
                                )
                            }

                        } else {

                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {

                                // Each row's long press captures that row's uuid, which opens the
                                // actions dialog below for that topic.
                                items(topicHeaders) { topicHeader ->

                                    TopicHeaderRow(
                                        topicsViewModel = topicsViewModel,
                                        item = topicHeader,
                                        navController = navController,
                                        onLongClick = { managedTopicUuid = topicHeader.uuid }
                                    )
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    // Dismissing is ignored while an action runs, so the dialog cannot close mid-request. On
    // success the result effect closes it.
    if (createDialogOpen) {
        TopicNameDialog(
            title = "Новый топик в «${topicsViewModel.channelName}»",
            initialValue = "",
            isBusy = actionInProgress,
            confirmText = "Создать",
            onConfirm = { name -> if (!actionInProgress && pendingActionRequestId == null) pendingActionRequestId = topicsViewModel.createTopic(name) },
            onDismiss = { if (!actionInProgress) createDialogOpen = false }
        )
    }

    // If the lookup returns null, for example because the topic is no longer known, no dialog is
    // drawn, although managedTopicUuid stays set.
    val managedTopic = managedTopicUuid?.let { topicsViewModel.topic(it) }
    if (managedTopic != null) {
        // Rename swaps dialogs by clearing the managed uuid and setting the rename uuid in one
        // step, so only one of the two dialogs is shown. Dismissing this dialog is not blocked
        // while busy.
        TopicActionsDialog(
            canManage = true,
            topic = managedTopic,
            isBusy = actionInProgress,
            onDismiss = { managedTopicUuid = null },
            onRename = {
                managedTopicUuid = null
                topicToRenameUuid = managedTopic.uuid
            },
            onMarkRead = { if (!actionInProgress && pendingActionRequestId == null) pendingActionRequestId = topicsViewModel.markTopicRead(managedTopic) },
            onToggleDone = { if (!actionInProgress && pendingActionRequestId == null) pendingActionRequestId = topicsViewModel.toggleTopicDone(managedTopic) },
            onNotifications = { mode -> if (!actionInProgress && pendingActionRequestId == null) pendingActionRequestId = topicsViewModel.setTopicNotificationMode(managedTopic, mode) }
        )
    }

    // The rename dialog opens with the topic's current name, and it closes through the result
    // effect when the "rename" result for its pending id succeeds.
    val topicToRename = topicToRenameUuid?.let { topicsViewModel.topic(it) }
    if (topicToRename != null) {
        TopicNameDialog(
            title = "Переименовать топик",
            initialValue = topicToRename.name,
            isBusy = actionInProgress,
            onConfirm = { name -> if (!actionInProgress && pendingActionRequestId == null) pendingActionRequestId = topicsViewModel.renameTopic(topicToRename, name) },
            onDismiss = { if (!actionInProgress) topicToRenameUuid = null }
        )
    }
}

/**
 * Draws one topic as a rounded card with a fixed height of 70dp. A tap first stores the topic
 * title as the current topic in the view model, then navigates to ChatFlow.ChatDialog with the
 * channel name and id, the topic title and its uuid, as a non-direct chat with no user. A long
 * press is left to the caller.
 */
@Composable
fun TopicHeaderRow(
    topicsViewModel: TopicsViewModel,
    item: TopicHeader,
    navController: NavHostController,
    onLongClick: () -> Unit
) {


    val palette = localWorkspaceColorsPalette.current

    // clip comes before background, so the card colour follows the rounded 8dp corners. The
    // semantics entry reports the done or active state to accessibility services.
    Row(
        modifier = Modifier

            .fillMaxWidth()
            .height(70.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(palette.chatHeaderBackground)
            .padding(start = 16.dp)
            .combinedClickable(
                onClick = {
                        topicsViewModel.setCurrentTopicName(item.title)
                        navController.navigate(
                            route = ChatFlow.ChatDialog(
                                title = item.channelName,
                                chatId = item.channelId,
                                topicName = item.title,
                                topicUuid = item.uuid,
                                isDirectMessages = false,
                                userId = null
                            )
                        )
                },
                onLongClick = onLongClick
            )
            .semantics { stateDescription = if (item.isDone) "Тема завершена" else "Тема активна" },
        verticalAlignment = Alignment.CenterVertically
    ) {


            Column(
                modifier = Modifier.padding(10.dp)
            ) {

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // Done topics show their title dimmed and struck through. Long titles are cut
                    // to one line with an ellipsis.
                    Text(
                        text = item.displayTitle,
                        color = if (item.isDone) palette.textAdditional50 else palette.textHeaders,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textDecoration = if (item.isDone) TextDecoration.LineThrough else TextDecoration.None,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    item.lastMessage
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The preview appears only when there is a last message. It and the Spacer
                    // both have weight 1f, so each gets half the width the badge leaves. With fill
                    // = false, a short preview keeps its natural width, and a long one is cut at
                    // that half.
                    item.lastMessage?.let {
                        Text(
                            text = it.payload.content,
                            color = palette.textAdditional50,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            modifier = Modifier.weight(1f, fill = false)
                        )
                    }
                    Spacer(Modifier.weight(1f))

                    // The badge appears only for a positive unread count. A 100dp corner radius is
                    // larger than half the badge height, so the shape draws as a pill.
                    if (item.unreadCount > 0) {
                        Text(
                            text = item.unreadCount.toString(),
                            color = palette.noticeOnBadge,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            modifier = Modifier
                                .background(
                                    palette.noticeCounterBadge,
                                    RoundedCornerShape(100.dp)
                                )
                                .padding(horizontal = 8.dp, vertical = 0.dp)
                        )
                    }
                }
            }
        }
    }
