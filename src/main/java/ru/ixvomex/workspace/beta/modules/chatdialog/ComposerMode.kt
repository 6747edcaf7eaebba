/*
 * Enumerates the two composer modes, WRITE and PREVIEW, with no behavior attached.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

enum class ComposerMode {
    WRITE,
    PREVIEW
}
