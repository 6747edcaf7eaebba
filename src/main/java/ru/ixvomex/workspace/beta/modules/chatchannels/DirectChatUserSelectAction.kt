/*
 * Click handler that hands its stored user to onUserSelected, so each row needs no lambda.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

internal class DirectChatUserSelectAction(
    private val onUserSelected: (UserResponseData) -> Unit,
    private val user: UserResponseData,
) : () -> Unit {
    override fun invoke() {
        onUserSelected(user)
    }
}
