package ru.ixvomex.workspace.beta.modules.comingsoon

import ru.ixvomex.workspace.beta.R

/** The bottom-bar tabs that have no screen yet. */
enum class ComingSoonDestination(val title: String, val icon: Int) {
    CALENDAR("Календарь", R.drawable.ic_nav_calendar),
    MAIL("Почта", R.drawable.ic_mail),
}
