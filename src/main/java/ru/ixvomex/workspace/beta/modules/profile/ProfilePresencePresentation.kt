/*
 * Immutable pairing of a presence label text with its ProfilePresenceTone value.
 */
package ru.ixvomex.workspace.beta.modules.profile

data class ProfilePresencePresentation(
    val label: String,
    val tone: ProfilePresenceTone,
)
