/*
 * Declares the navigation destination titled Settings, shown with the profile icon.
 */
package ru.ixvomex.workspace.beta

object Profile: Destinations {
    override val icon: Int = R.drawable.ic_profile
    override val title: String = "Settings"
    override val route: String = "Profile"
}
