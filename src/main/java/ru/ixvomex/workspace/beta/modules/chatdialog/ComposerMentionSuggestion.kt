/*
 * Bundles five string fields for one mention suggestion, compared by value equality.
 */
package ru.ixvomex.workspace.beta.modules.chatdialog

data class ComposerMentionSuggestion(
    val userUuid: String,
    val displayName: String,
    val username: String,
    val email: String,
    val status: String
)
