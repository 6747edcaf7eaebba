/*
 * Marks the bottom navigation visible by storing true in the supplied MutableState.
 */
package ru.ixvomex.workspace.beta

import androidx.compose.runtime.MutableState

internal suspend fun showBottomNavigationOnProfile(
    isBottomNavVisible: MutableState<Boolean>,
) {
    isBottomNavVisible.value = true
}
