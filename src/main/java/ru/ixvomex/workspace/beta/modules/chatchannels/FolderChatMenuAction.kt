/*
 * Names the two folder chat menu actions, ADD and REMOVE.
 */
package ru.ixvomex.workspace.beta.modules.chatchannels

enum class FolderChatMenuAction {
    ADD,
    REMOVE
}
