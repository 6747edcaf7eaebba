/*
 * Groups serializable marker objects, one for each screen of the profile flow, such as login and
 * about.
 */
package ru.ixvomex.workspace.beta

import kotlinx.serialization.Serializable

object ProfileFlow {
    @Serializable object Main
    @Serializable object Login
    @Serializable object FolderDisplay
    @Serializable object ExternalIntegrations
    @Serializable object About
}
