/*
 * Maps a realtime connection state to the banner it needs, or to null when no banner is shown.
 */
package ru.ixvomex.workspace.beta

import ru.ixvomex.workspace.beta.data.RealtimeConnectionState

fun RealtimeConnectionState.realtimeConnectionBannerState(): RealtimeConnectionBannerState? = when (this) {
    RealtimeConnectionState.CONNECTING -> RealtimeConnectionBannerState(
        kind = RealtimeConnectionBannerKind.CONNECTING,
        canRetryNow = false,
    )
    // Backing off is the only state that lets the user retry immediately.
    RealtimeConnectionState.BACKING_OFF -> RealtimeConnectionBannerState(
        kind = RealtimeConnectionBannerKind.RECOVERING,
        canRetryNow = true,
    )
    RealtimeConnectionState.CONNECTED,
    RealtimeConnectionState.PAUSED -> null
}
