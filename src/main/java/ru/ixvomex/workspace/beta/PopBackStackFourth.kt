/*
 * Pops the current destination from the back stack and ignores the Boolean result.
 */
package ru.ixvomex.workspace.beta

import androidx.navigation.NavHostController

internal fun popBackStackFourth(navController: NavHostController) {
    navController.popBackStack()
}
