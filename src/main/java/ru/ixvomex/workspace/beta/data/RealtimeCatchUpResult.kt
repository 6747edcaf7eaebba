/*
 * Three possible outcomes that a realtime catch-up step reports back.
 */
package ru.ixvomex.workspace.beta.data

internal enum class RealtimeCatchUpResult {
    COMPLETE,
    CURSOR_EXPIRED,
    RETRY,
}
