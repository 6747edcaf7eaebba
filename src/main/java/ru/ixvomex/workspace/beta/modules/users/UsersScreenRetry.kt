package ru.ixvomex.workspace.beta.modules.users

/**
 * Bound reference: always calls retry on this same viewModel.
 */
private fun retryAction(viewModel: UsersViewModel): () -> Unit = viewModel::retry
