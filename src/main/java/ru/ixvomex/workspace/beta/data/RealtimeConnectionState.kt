/*
 * Four states a realtime connection can be in, visible outside the module.
 */
package ru.ixvomex.workspace.beta.data

enum class RealtimeConnectionState {
    PAUSED,
    CONNECTING,
    CONNECTED,
    BACKING_OFF,
}
