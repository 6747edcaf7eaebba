/*
 * Hides the bottom navigation by passing false to the given visibility callback.
 */
package ru.ixvomex.workspace.beta

private fun hideBottomNavigation(onBottomNavigationVisibilityChange: (Boolean) -> Unit) {
    onBottomNavigationVisibilityChange(false)
}
