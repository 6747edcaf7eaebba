/*
 * Declares the My activity navigation destination, with its feed icon and route.
 */
package ru.ixvomex.workspace.beta

object MyActivity: Destinations {
    override val icon: Int = R.drawable.ic_nav_feed
    override val title: String = "My activity"
    override val route: String = "Activity"
}
