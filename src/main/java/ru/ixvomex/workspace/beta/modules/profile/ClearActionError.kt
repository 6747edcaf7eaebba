/*
 * Wraps ProfileViewModel.clearActionError in a no-argument lambda, so it runs only when invoked.
 */
package ru.ixvomex.workspace.beta.modules.profile

internal fun clearActionError(viewModel: ProfileViewModel) = { viewModel.clearActionError() }
