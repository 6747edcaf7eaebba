package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.annotation.StringRes

/**
 * Private to this file, so no other file can create or read it.
 */
private data class QuickReaction(
    val glyph: String,
    val emojiName: String,
    val aliases: Set<String>,
    @StringRes val descriptionRes: Int
)
