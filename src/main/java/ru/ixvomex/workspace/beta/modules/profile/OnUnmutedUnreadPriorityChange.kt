/*
 * Builds a Boolean callback that forwards each checked value to
 * setPrioritizeUnmutedUnreadChannels.
 */
package ru.ixvomex.workspace.beta.modules.profile

internal fun onUnmutedUnreadPriorityChange(viewModel: ProfileViewModel) = { checked: Boolean ->
    viewModel.setPrioritizeUnmutedUnreadChannels(checked)
}
