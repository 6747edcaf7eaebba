/*
 * Separates a banner for a first connection attempt from one shown during recovery.
 */
package ru.ixvomex.workspace.beta

enum class RealtimeConnectionBannerKind {
    CONNECTING,
    RECOVERING,
}
