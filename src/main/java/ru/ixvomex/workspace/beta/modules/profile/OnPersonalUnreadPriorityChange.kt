/*
 * Builds a Boolean callback that forwards each checked value to setPrioritizePersonalUnread.
 */
package ru.ixvomex.workspace.beta.modules.profile

internal fun onPersonalUnreadPriorityChange(viewModel: ProfileViewModel) = { checked: Boolean ->
    viewModel.setPrioritizePersonalUnread(checked)
}
