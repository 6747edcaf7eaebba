/*
 * Invoking this action as a plain () -> Unit pops one entry from the given NavHostController's
 * back stack.
 */
package ru.ixvomex.workspace.beta

import androidx.navigation.NavHostController

internal class AboutBackAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        popBackStack()
    }
    fun popBackStack() {
        navController.popBackStack()
    }
}
