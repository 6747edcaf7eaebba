/*
 * Calls the callback once with false, asking the caller to hide bottom navigation.
 */
package ru.ixvomex.workspace.beta

suspend fun HideBottomNavigation14(onBottomNavigationVisibilityChange: (Boolean) -> Unit) {
    // Скрываем нижнюю навигацию
    onBottomNavigationVisibilityChange(false)
}
