/*
 * Passes true to the given visibility callback, exactly as showBottomNavigation does.
 */
package ru.ixvomex.workspace.beta

private fun showBottomNavigationAgain(onBottomNavigationVisibilityChange: (Boolean) -> Unit) {
    onBottomNavigationVisibilityChange(true)
}
