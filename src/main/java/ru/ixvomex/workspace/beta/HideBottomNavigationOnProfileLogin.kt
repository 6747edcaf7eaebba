/*
 * Hides the bottom navigation by passing false to the caller's visibility callback.
 */
package ru.ixvomex.workspace.beta

internal suspend fun hideBottomNavigationOnProfileLogin(
    onBottomNavigationVisibilityChange: (Boolean) -> Unit,
) {
    onBottomNavigationVisibilityChange(false)
}
