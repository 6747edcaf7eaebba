/*
 * Immutable holder for a login string and an interrupted flag, with data-class equality and copy.
 */
package ru.ixvomex.workspace.beta.modules.login

data class RestoredLoginProcessState(
    val login: String,
    val interrupted: Boolean,
)
