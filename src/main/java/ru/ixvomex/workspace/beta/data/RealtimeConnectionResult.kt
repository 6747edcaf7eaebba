/*
 * Holds the close code, whether ready arrived, and connected time, each defaulting to empty.
 */
package ru.ixvomex.workspace.beta.data

internal data class RealtimeConnectionResult(
    val closeCode: Int? = null,
    val readyReceived: Boolean = false,
    val connectedDurationMillis: Long = 0L,
)
