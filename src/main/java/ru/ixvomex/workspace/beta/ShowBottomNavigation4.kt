/*
 * Calls the callback once with true, asking the caller to show bottom navigation.
 */
package ru.ixvomex.workspace.beta

suspend fun ShowBottomNavigation4(onBottomNavigationVisibilityChange: (Boolean) -> Unit) {
    // Показываем нижнюю навигацию
    onBottomNavigationVisibilityChange(true)
}
