/*
 * Shows an incoming-call card for a chat message whose content is a link to a Jitsi room, and lets
 * the user accept or decline it. The message content and the repository's configured server URL
 * are each parsed into URLs, and the room name is taken from the link's path. If the link fails
 * validation, the view model's current call message is cleared and nothing is drawn; otherwise the
 * card is composed. Both buttons clear the current call message, and accepting also starts the
 * Jitsi meeting activity with the passed context.
 */
package ru.ixvomex.workspace.beta.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.URL
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions
import ru.ixvomex.workspace.beta.R
import ru.ixvomex.workspace.beta.WorkspaceViewModel
import ru.ixvomex.workspace.beta.data.remote.dto.MessageResponse
import ru.ixvomex.workspace.beta.ui.theme.LocalWorkspaceColorsPalette

@Composable
fun IncomingCall(
    callMessage: MessageResponse,
    viewModel: WorkspaceViewModel,
    context: Context
) {
    // runCatching turns content that is not a well-formed URL into null instead of throwing during
    // composition, so a bad payload goes to the dismiss branch below.
    val externalLink = runCatching { URL(callMessage.payload.content) }.getOrNull()
    // A blank configured server URL is treated as absent rather than parsed, so without a
    // configured server every call message is dismissed.
    val serverUrl =
        viewModel.repo.jitsiServerUrl.takeIf { it.isNotBlank() }?.let { runCatching { URL(it) }.getOrNull() }
    val room = externalLink?.path?.trim('/')
    // Only https links to the configured Jitsi server with a room name are shown; anything else is dismissed
    if (externalLink == null || serverUrl == null || externalLink.protocol != "https" || externalLink.host != serverUrl.host || room.isNullOrBlank()) {
        // The view model state is cleared inside an effect keyed by the message uuid, not directly
        // in composition, so the clear runs once per rejected message rather than on every
        // recomposition.
        LaunchedEffect(callMessage.uuid) {
            viewModel.setCurrentCallMessage(null)
        }
        // The early return leaves this composition empty for an invalid call message.
        return
    }


    // The card is laid out as a header row, a row with the room name and a call icon, and a row of
    // action buttons.
    Column(
        Modifier

            .padding(16.dp) // Отступ вокруг блока
            .background(LocalWorkspaceColorsPalette.current.surface, shape = RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ){

        Row (
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ){

            Image(
                modifier = Modifier.size(20.dp),
                painter = painterResource(id = R.drawable.icon),
                contentDescription = null
            )

            Text(
                text = "Workspace",
                color = LocalWorkspaceColorsPalette.current.textHeaders,
                modifier = Modifier.padding(horizontal = 5.dp, vertical = 12.dp),
                fontSize = 12.sp
            )

        }

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Column() {
                // The room name is used as the card title; the earlier isNullOrBlank check lets
                // Kotlin treat it as a non-null String here.
                Text(
                    text = room,
                    color = LocalWorkspaceColorsPalette.current.textHeaders,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
                Text(
                    text = "Входящий звонок",
                    color = LocalWorkspaceColorsPalette.current.textAdditional50,
                    fontSize = 14.sp,
                    )
            }

            // The weighted spacer takes up the leftover width, which pushes the active-call icon
            // to the right edge of the row.
            Spacer(modifier = Modifier.weight(1f))

            Image(
                painter = painterResource(id = R.drawable.ic_active_call),
                contentDescription = null,
            )
        }


        Row (
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ){

            // Declining only clears the current call message in this code.
            Button(
                onClick = {
                    viewModel.setCurrentCallMessage(null)
                },
                modifier = Modifier.padding(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = LocalWorkspaceColorsPalette.current.indicatorRed)
            ){
                Text(
                    text = "Отклонить",
                )
            }

            // The conference options reuse the server URL and room validated above, so the meeting
            // opens on the same host the link pointed to.
            Button(
                onClick = {
                    val options = JitsiMeetConferenceOptions.Builder()
                        .setServerURL(serverUrl)
                        .setRoom(room)
                        .build()
                    viewModel.setCurrentCallMessage(null)
                    JitsiMeetActivity.launch(context, options)
                },
                modifier = Modifier.padding(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = LocalWorkspaceColorsPalette.current.indicatorGreen)
            ){
                Text(
                    text = "Принять",
                )
            }
        }


    }


}
