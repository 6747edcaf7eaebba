package ru.ixvomex.workspace.beta.modules.chatuserinfo

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import ru.ixvomex.workspace.beta.data.remote.dto.Stream
import ru.ixvomex.workspace.beta.data.remote.dto.TopicsResponseData
import ru.ixvomex.workspace.beta.ui.Avatar

/** Profile of one user: fields that copy on click, the channels shared with them and their direct chat. */
@Composable
fun ChatUserInfoScreen(viewModel: ChatUserInfoViewModel, navController: NavHostController) {
    val context = LocalContext.current
    val user by viewModel.user.collectAsState()
    val profileLoading by viewModel.profileLoading.collectAsState()
    val profileError by viewModel.profileError.collectAsState()
    val commonStreams by viewModel.commonStreams.collectAsState()
    val directChatError by viewModel.directChatError.collectAsState()
    val directChatBusy by viewModel.directChatBusy.collectAsState()
    val topics = viewModel.topics.collectAsState()
    val baseUrl = viewModel.baseUrl.collectAsState()
    val copyFeedback = remember { mutableStateOf<ProfileCopyFeedback?>(null) }
    val fields = profileFields(user, viewModel.userName, viewModel.userEmail)
    val singletons = ChatUserInfoComposables.ChatUserInfoScreenLambdas

    LaunchedEffect(viewModel, navController) {
        viewModel.directChatDestinations.collect(NavigateToDirectChat(navController))
    }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = PopBackStackAction(navController), content = singletons.closeButtonLabel)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Avatar(
                avatarUrn = user?.avatar ?: viewModel.userAvatar,
                baseUrl = readBaseUrl(baseUrl) ?: "",
                color = null,
                name = user?.displayableName() ?: viewModel.userName,
                size = 64,
                hasPadding = false,
            )
            Text(user?.displayableName() ?: viewModel.userName, Modifier.padding(start = 12.dp))
        }
        Button(
            onClick = { viewModel.openDirectChat() },
            enabled = !directChatBusy,
            modifier = Modifier.padding(top = 12.dp).testTag("openDirectChat"),
        ) { Text("Написать") }
        directChatError?.let { message ->
            Text(message)
            TextButton(onClick = ClearDirectChatErrorAction(viewModel)) { Text("Скрыть") }
        }
        copyFeedback.value?.let { Text(it.message, Modifier.padding(top = 8.dp).testTag("copyFeedback")) }
        val error = profileError
        LazyColumn(Modifier.fillMaxWidth()) {
            if (error != null) {
                item {
                    Column(Modifier.padding(top = 24.dp)) {
                        Text(error)
                        Button(onClick = { viewModel.refresh() }, content = singletons.retryButtonLabel)
                        TextButton(onClick = ClearProfileErrorAction(viewModel)) { Text("Скрыть") }
                    }
                }
            }
            val fieldItem = ProfileFieldItem(fields, context, copyFeedback)
            items(fields.size, key = { ProfileFieldTitleGetter(fields[it]) }) { index -> fieldItem.invoke(this, index) }
            item { Text("Общие каналы", Modifier.padding(top = 24.dp)) }
            when {
                profileLoading -> item(content = singletons.profileLoadingItem)
                commonStreams.isEmpty() -> item(content = singletons.noCommonChannelsItem)
                else -> {
                    val channelItem = StreamChannelItem(commonStreams, navController, topics, baseUrl)
                    items(commonStreams.size, key = { StreamUuidGetter(commonStreams[it]) }) { index -> channelItem.invoke(this, index) }
                }
            }
        }
    }
}

internal fun readTopics(topics: State<Map<String, List<TopicsResponseData>>>): Map<String, List<TopicsResponseData>> = topics.value

internal fun readBaseUrl(baseUrl: State<String?>): String? = baseUrl.value

/** Puts [value] on the clipboard and reports the outcome through [copyFeedback]. */
internal fun copyProfileValue(
    context: Context,
    copyFeedback: MutableState<ProfileCopyFeedback?>,
    label: String,
    value: String,
) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    val success = clipboard != null && runCatching { clipboard.setPrimaryClip(ClipData.newPlainText(label, value)) }.isSuccess
    copyFeedback.value = ProfileCopyFeedback(
        eventId = (copyFeedback.value?.eventId ?: 0L) + 1,
        message = if (success) "$label скопировано" else "Не удалось скопировать",
        success = success,
    )
}

@Composable
internal fun ProfileRow(field: ProfileField, onClick: (() -> Unit)?, modifier: Modifier) {
    Column(modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }.testTag("field:${field.title}")) {
        Text(field.title)
        Text(field.value)
    }
}

@Composable
internal fun ProfileLoadingState(text: String, modifier: Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator()
        Text(text)
    }
}

@Composable
internal fun ProfileEmptyState(text: String, modifier: Modifier) {
    Text(text, modifier)
}

@Composable
internal fun ProfileChannelCard(stream: Stream, topicName: String?, baseUrl: String, onClick: () -> Unit, modifier: Modifier) {
    Card(modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(avatarUrn = null, baseUrl = baseUrl, color = null, name = stream.name, size = 32, hasPadding = false)
            Column(Modifier.padding(start = 8.dp)) {
                Text(stream.name)
                topicName?.let { Text(it) }
            }
        }
    }
}
