package ru.ixvomex.workspace.beta.ui

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ru.ixvomex.workspace.beta.R

/** One emoji of the catalog: its glyph and its shortcodes, the first one being its main name. */
@Serializable
data class WorkspaceEmoji(
    val emoji: String,
    val shortcodes: List<String>,
) {
    val primaryShortcode: String get() = shortcodes.first()
    val aliases: Collection<String> get() = shortcodes.drop(1)
}

/** The emoji shortcodes (`:thumbsup:`) the workspace knows, read once from a raw resource. */
object WorkspaceEmojiShortcodeCatalog {
    @Volatile
    private var loaded: List<WorkspaceEmoji>? = null

    fun entries(context: Context): List<WorkspaceEmoji> = loaded ?: synchronized(this) {
        loaded ?: context.resources.openRawResource(R.raw.workspace_emoji_shortcodes_v17).bufferedReader().use { reader ->
            Json.decodeFromString<List<WorkspaceEmoji>>(reader.readText())
        }.also { loaded = it }
    }

    /** Turns a shortcode (without colons) into its emoji; null for an unknown one. */
    fun resolver(context: Context): (String) -> String? {
        val byShortcode = entries(context).flatMap { entry -> entry.shortcodes.map { it to entry.emoji } }.toMap()
        return { shortcode -> byShortcode[shortcode] }
    }
}
