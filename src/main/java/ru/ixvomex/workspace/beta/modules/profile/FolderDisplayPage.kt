/*
 * Distinguishes two folder display pages, LIST and CREATE, as enum constants.
 */
package ru.ixvomex.workspace.beta.modules.profile

internal enum class FolderDisplayPage {
    LIST,
    CREATE,
}
