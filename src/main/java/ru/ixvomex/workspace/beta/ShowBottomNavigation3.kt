/*
 * Calls the callback once with true; the body contains no suspending call.
 */
package ru.ixvomex.workspace.beta

suspend fun ShowBottomNavigation3(onBottomNavigationVisibilityChange: (Boolean) -> Unit) {
    // Показываем нижнюю навигацию
    onBottomNavigationVisibilityChange(true)
}
