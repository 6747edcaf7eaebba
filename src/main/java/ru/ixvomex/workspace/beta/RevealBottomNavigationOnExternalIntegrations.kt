/*
 * Makes the bottom navigation visible by passing true to the visibility callback.
 */
package ru.ixvomex.workspace.beta

internal suspend fun revealBottomNavigationOnExternalIntegrations(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
) {
    onBottomNavigationVisibilityChange(true)
}
