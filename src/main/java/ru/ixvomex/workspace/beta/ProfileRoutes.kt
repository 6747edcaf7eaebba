package ru.ixvomex.workspace.beta

/** The string routes of the external-integrations navigation inside the profile graph. */
object ProfileRoutes {
    const val EXTERNAL_INTEGRATIONS = "profile/external_integrations"
    const val LOGIN = "profile/login"
}
