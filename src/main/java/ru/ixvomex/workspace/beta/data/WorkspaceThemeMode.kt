/*
 * Enumerates three theme modes: SYSTEM, LIGHT and DARK, in that order.
 */
package ru.ixvomex.workspace.beta.data

enum class WorkspaceThemeMode {
    SYSTEM,
    LIGHT,
    DARK
}
