package ru.ixvomex.workspace.beta

/**
 * A tab of the bottom navigation: its icon, its title and the route of its screen.
 */
interface Destinations {
    val icon: Int
    val title: String
    val route: String
}

/** The Messenger tab: the chat list and what opens from it. */
object Chat : Destinations {
    override val icon: Int = R.drawable.chat_bubble
    override val title: String = "Messenger"
    override val route: String = "Chat"
}

object Calendar : Destinations {
    override val icon: Int = R.drawable.ic_nav_calendar
    override val title: String = "Calendar"
    override val route: String = "Calendar"
}

object Mail : Destinations {
    override val icon: Int = R.drawable.ic_mail
    override val title: String = "Mail"
    override val route: String = "Mail"
}
