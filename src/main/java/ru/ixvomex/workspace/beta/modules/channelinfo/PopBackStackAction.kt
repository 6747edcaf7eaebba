/*
 * Callable that pops the navigation back stack once, ignoring the Boolean result of popBackStack.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

import androidx.navigation.NavHostController

internal class PopBackStackAction(
    private val navController: NavHostController
) : () -> Unit {

    override fun invoke() {
        navController.popBackStack()
    }

}
