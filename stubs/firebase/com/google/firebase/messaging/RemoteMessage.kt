// Stand-in for Firebase Cloud Messaging's RemoteMessage (not the real SDK, which the package
// registries here do not serve): a received message built from the Bundle it arrived in, whose
// string entries are its data payload.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val bundle: Bundle) {
    /** The data payload: every string entry of the message, by key. */
    val data: Map<String, String>
        get() = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
}
