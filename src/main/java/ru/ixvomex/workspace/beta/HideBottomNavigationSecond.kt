/*
 * Reports the bottom navigation as hidden by invoking the callback with false.
 */
package ru.ixvomex.workspace.beta

internal suspend fun hideBottomNavigationSecond(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
) {
    onBottomNavigationVisibilityChange(false)
}
