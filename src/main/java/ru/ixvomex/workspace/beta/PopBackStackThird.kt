/*
 * Pops one entry from the controller's back stack without checking the returned Boolean.
 */
package ru.ixvomex.workspace.beta

import androidx.navigation.NavHostController

internal fun popBackStackThird(navController: NavHostController) {
    navController.popBackStack()
}
