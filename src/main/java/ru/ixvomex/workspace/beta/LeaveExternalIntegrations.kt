/*
 * Returns to the previous destination by popping the controller's back stack once.
 */
package ru.ixvomex.workspace.beta

import androidx.navigation.NavHostController

internal fun leaveExternalIntegrations(navController: NavHostController) {
    navController.popBackStack()
}
