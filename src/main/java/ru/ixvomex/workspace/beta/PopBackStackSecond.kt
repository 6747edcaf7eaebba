/*
 * Navigates back one destination, discarding whether the pop actually removed anything.
 */
package ru.ixvomex.workspace.beta

import androidx.navigation.NavHostController

internal fun popBackStackSecond(navController: NavHostController) {
    navController.popBackStack()
}
