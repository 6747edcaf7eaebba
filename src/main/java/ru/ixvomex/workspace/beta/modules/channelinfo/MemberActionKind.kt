/*
 * Defines the two plain string constants that name the member add and remove actions.
 */
package ru.ixvomex.workspace.beta.modules.channelinfo

object MemberActionKind {
    const val ADD = "add"
    const val REMOVE = "remove"
}
