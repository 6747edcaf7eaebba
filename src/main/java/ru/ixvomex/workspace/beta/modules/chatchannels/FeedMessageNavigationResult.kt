/*
 * Carries an optional chat dialog route and an optional error text, both null by default.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import ru.ixvomex.workspace.beta.ChatFlow

data class FeedMessageNavigationResult(
    val route: ChatFlow.ChatDialog? = null,
    val error: String? = null
)
