/*
 * Shows the bottom navigation by passing true to the given visibility callback.
 */
package ru.ixvomex.workspace.beta

private fun showBottomNavigation(onBottomNavigationVisibilityChange: (Boolean) -> Unit) {
    onBottomNavigationVisibilityChange(true)
}
