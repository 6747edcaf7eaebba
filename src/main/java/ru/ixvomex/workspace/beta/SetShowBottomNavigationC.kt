package ru.ixvomex.workspace.beta

import androidx.compose.runtime.MutableState

/**
 * Only ever shows the bar; composables reading this state recompose.
 */
internal suspend fun setShowBottomNavigationC(
    showBottomNavigation: MutableState<Boolean>,
) {
    showBottomNavigation.value = true
}
