/*
 * Holds the banner kind to show and whether an immediate retry is offered.
 */
package ru.ixvomex.workspace.beta

data class RealtimeConnectionBannerState(
    val kind: RealtimeConnectionBannerKind,
    val canRetryNow: Boolean,
)
