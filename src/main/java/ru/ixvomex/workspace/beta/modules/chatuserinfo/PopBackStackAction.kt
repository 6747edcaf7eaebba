/*
 * Exposes popping the navigation back stack as a no-argument function value; the flag returned by
 * popBackStack is discarded.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
