/*
 * Wraps ProfileViewModel.addAccount in a no-argument lambda, so it runs only when invoked.
 */
package ru.ixvomex.workspace.beta.modules.profile

internal fun addAccountAction(viewModel: ProfileViewModel) = { viewModel.addAccount() }
