// Stand-in for the Jitsi Meet SDK's conference options (the SDK is not served by the package
// registries here): the server and the room that JitsiMeetActivity is to join.
package org.jitsi.meet.sdk

import android.os.Bundle
import java.net.URL

class JitsiMeetConferenceOptions private constructor(val serverURL: URL?, val room: String?) {
    class Builder {
        private var serverURL: URL? = null
        private var room: String? = null

        fun setServerURL(url: URL?): Builder = apply { serverURL = url }

        fun setRoom(room: String?): Builder = apply { this.room = room }

        fun build(): JitsiMeetConferenceOptions = JitsiMeetConferenceOptions(serverURL, room)
    }

    internal fun toBundle(): Bundle = Bundle().apply {
        putString(KEY_SERVER, serverURL?.toString())
        putString(KEY_ROOM, room)
    }

    internal companion object {
        const val KEY_SERVER = "org.jitsi.meet.sdk.server"
        const val KEY_ROOM = "org.jitsi.meet.sdk.room"
    }
}
