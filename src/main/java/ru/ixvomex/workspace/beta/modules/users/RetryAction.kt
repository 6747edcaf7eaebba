/*
 * Returns a bound reference to the view model's retry method, for later calls.
 */
package ru.ixvomex.workspace.beta.modules.users

internal fun retryAction(viewModel: UsersViewModel): () -> Unit = viewModel::retry
