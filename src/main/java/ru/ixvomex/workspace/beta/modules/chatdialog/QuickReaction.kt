package ru.ixvomex.workspace.beta.modules.chatdialog

import androidx.annotation.StringRes

/**
 * One quick reaction of the message menu: its glyph, emoji name, aliases and description.
 */
internal data class QuickReaction(
    val glyph: String,
    val emojiName: String,
    val aliases: Set<String>,
    @StringRes val descriptionRes: Int
)
