// Stand-in for the Jitsi Meet SDK's conference screen (the SDK is not served by the package
// registries here, and a video conference engine is not rebuilt): it opens, names the room and the
// server it was asked to join, and a Hang up button closes it.
package org.jitsi.meet.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class JitsiMeetActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val options = intent.getBundleExtra(EXTRA_OPTIONS)
        val room = options?.getString(JitsiMeetConferenceOptions.KEY_ROOM).orEmpty()
        val server = options?.getString(JitsiMeetConferenceOptions.KEY_SERVER).orEmpty()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Call $room on $server" })
            addView(Button(context).apply {
                text = "Hang up"
                setOnClickListener { finish() }
            })
        })
    }

    companion object {
        private const val EXTRA_OPTIONS = "org.jitsi.meet.sdk.options"

        @JvmStatic
        fun launch(context: Context, options: JitsiMeetConferenceOptions) {
            val intent = Intent(context, JitsiMeetActivity::class.java)
                .putExtra(EXTRA_OPTIONS, options.toBundle())
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
