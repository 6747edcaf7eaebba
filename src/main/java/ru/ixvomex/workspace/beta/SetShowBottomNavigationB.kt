/*
 * Sets the shared Compose state to true so that observers show the bottom navigation.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.runtime.MutableState

internal suspend fun setShowBottomNavigationB(
    showBottomNavigation: MutableState<Boolean>,
) {
    showBottomNavigation.value = true
}
