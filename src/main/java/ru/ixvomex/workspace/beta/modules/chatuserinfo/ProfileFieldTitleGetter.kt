/*
 * Maps a profile field to its title string.
 */
package ru.ixvomex.workspace.beta.modules.chatuserinfo

internal object ProfileFieldTitleGetter : (ProfileField) -> String {
    override fun invoke(field: ProfileField): String {
        return field.title
    }
}
