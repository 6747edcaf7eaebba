/*
 * Supplies the current wall-clock time in epoch milliseconds as a function value.
 */
package ru.ixvomex.workspace.beta.data

internal val systemClock: () -> Long = System::currentTimeMillis
