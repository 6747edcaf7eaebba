/*
 * Cancels the login flow in a fixed order: it tells the view model first, then suspends on
 * cancelPendingLoginAndWait, and pops the back stack only after that returns.
 */
package ru.ixvomex.workspace.beta.modules.login

import androidx.navigation.NavHostController
import ru.ixvomex.workspace.beta.UserViewModel

internal suspend fun cancelLoginAndGoBack(
    viewModel: LoginViewModel,
    user: UserViewModel,
    navController: NavHostController,
) {
    viewModel.onFlowCancelled()
    user.cancelPendingLoginAndWait()
    navController.popBackStack()
}
