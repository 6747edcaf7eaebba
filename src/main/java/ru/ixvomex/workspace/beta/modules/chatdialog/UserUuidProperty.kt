/*
 * Function object that returns the uuid string of a given UserResponseData item.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

import ru.ixvomex.workspace.beta.data.remote.dto.UserResponseData

internal object UserUuidProperty : (UserResponseData) -> String {
    override fun invoke(item: UserResponseData): String = item.uuid
}
