/*
 * Enumerates four presence tones that ProfilePresencePresentation pairs with a label.
 */
package ru.ixvomex.workspace.beta.modules.profile

enum class ProfilePresenceTone {
    ONLINE,
    AWAY,
    BUSY,
    NEUTRAL,
}
