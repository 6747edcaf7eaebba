/*
 * Suspending wrapper that hands server settings loading to the view model.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

internal suspend fun loadServerSettings(chatViewModel: ChatViewModel) {
    chatViewModel.loadServerSettings()
}
