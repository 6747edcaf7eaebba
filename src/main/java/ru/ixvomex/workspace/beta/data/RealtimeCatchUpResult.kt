package ru.ixvomex.workspace.beta.data

/**
 * Outcome of a catch-up attempt: finished, cursor no longer usable, or retry.
 */
private enum class RealtimeCatchUpResult {
    COMPLETE,
    CURSOR_EXPIRED,
    RETRY,
}
