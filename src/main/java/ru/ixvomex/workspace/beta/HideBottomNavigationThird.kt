/*
 * Asks the caller to hide the bottom navigation through the callback, passing false.
 */
package ru.ixvomex.workspace.beta

internal suspend fun hideBottomNavigationThird(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
) {
    onBottomNavigationVisibilityChange(false)
}
