/*
 * Reports the bottom navigation as shown through the callback, passing true.
 */
package ru.ixvomex.workspace.beta

internal suspend fun revealBottomNavigationOnIntegrationsLogin(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
) {
    onBottomNavigationVisibilityChange(true)
}
