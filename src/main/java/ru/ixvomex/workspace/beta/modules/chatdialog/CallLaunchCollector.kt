/*
 * Launches a Jitsi Meet conference for each collected CallLaunchEvent, building options from the
 * fixed server URL and the event's room name, then starting the Jitsi activity from the given
 * context.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import android.content.Context
import java.net.URL
import kotlinx.coroutines.flow.FlowCollector
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions

/**
 * Запускает Jitsi-конференцию на каждое событие звонка.
 */
internal class CallLaunchCollector(private val callServerUrl: URL, private val context: Context) : FlowCollector<CallLaunchEvent> {
    override suspend fun emit(value: CallLaunchEvent) {
        val options = JitsiMeetConferenceOptions.Builder()
            .setServerURL(callServerUrl)
            .setRoom(value.roomName)
            .build()
        JitsiMeetActivity.launch(context, options)
    }
}
