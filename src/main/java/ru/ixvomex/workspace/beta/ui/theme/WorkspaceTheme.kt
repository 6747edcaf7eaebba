package ru.ixvomex.workspace.beta.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The light palette: plain readable colours, one per token. */
val LightWorkspaceColorsPalette = WorkspaceColorsPalette(
    background = Color(0xFFFFFFFF),
    surface = Color(0xFFF5F5F7),
    primary = Color(0xFF2F6FED),
    onPrimary = Color(0xFFFFFFFF),
    textHeaders = Color(0xFF1B1B1F),
    textAdditional50 = Color(0xFF6E6E76),
    textAdditional30 = Color(0xFF9E9EA6),
    iconBase = Color(0xFF5A5A62),
    iconDisable = Color(0xFFBDBDC4),
    iconHover = Color(0xFF3A3A42),
    iconActive = Color(0xFF2F6FED),
    messageBackground = Color(0xFFF0F0F3),
    messageTimeColor = Color(0xFF8A8A92),
    messageSecondaryText = Color(0xFF6E6E76),
    messageOwnBackground = Color(0xFFDCE8FF),
    messageOwnAccent = Color(0xFF2F6FED),
    messageAccentYellow = Color(0xFFC99A00),
    messageAccentPink = Color(0xFFD1477A),
    messageAccentPurple = Color(0xFF7A4FD1),
    messageAccentGreen = Color(0xFF2E9E5B),
    messageAccentBlue = Color(0xFF2F6FED),
    markdownCodeBackground = Color(0xFFEDEDF0),
    markdownCodeText = Color(0xFF33333A),
    messageActiveCallBackground = Color(0xFFDFF5E6),
    messageSelectedForeground = Color(0xFFE3ECFF),
    messageReactionBackground = Color(0xFFEDEDF0),
    messageReactionForeground = Color(0xFF33333A),
    cardBackgroundBase = Color(0xFFF7F7F9),
    cardBackgroundActive = Color(0xFFE9E9EE),
    bottomNavigationSelectedBackground = Color(0xFFE3ECFF),
    infoCardBackground = Color(0xFFF0F4FF),
    noticeBase = Color(0xFF2F6FED),
    noticeDisable = Color(0xFFB0B0B8),
    noticeOnBadge = Color(0xFFFFFFFF),
    noticeCounterBadge = Color(0xFFE5484D),
    searchBackground = Color(0xFFF0F0F3),
    indicatorYellow = Color(0xFFF2C200),
    indicatorPink = Color(0xFFE85A9B),
    indicatorPurple = Color(0xFF8E5CE6),
    indicatorOrange = Color(0xFFF08A24),
    indicatorGreen = Color(0xFF2E9E5B),
    indicatorRed = Color(0xFFE5484D),
    indicatorBlue = Color(0xFF2F6FED),
    indicatorGrey = Color(0xFF9E9EA6),
    chatHeaderBackground = Color(0xFFF7F7F9),
)

/** The palette of the current theme; the light palette until a theme provides another. */
val LocalWorkspaceColorsPalette = staticCompositionLocalOf { LightWorkspaceColorsPalette }

/** The same composition local under the lower-case name some screens use (a JVM name apart). */
@get:JvmName("getLocalWorkspaceColorsPaletteAlias")
val localWorkspaceColorsPalette get() = LocalWorkspaceColorsPalette
