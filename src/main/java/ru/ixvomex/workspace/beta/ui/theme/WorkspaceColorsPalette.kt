package ru.ixvomex.workspace.beta.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Immutable semantic palette for Workspace UI tokens.
 *
 * Every token defaults to [Color.Unspecified] when not given.
 */
public data class WorkspaceColorsPalette(
    val background: Color = Color.Unspecified,
    val surface: Color = Color.Unspecified,
    val primary: Color = Color.Unspecified,
    val onPrimary: Color = Color.Unspecified,
    val textHeaders: Color = Color.Unspecified,
    val textAdditional50: Color = Color.Unspecified,
    val textAdditional30: Color = Color.Unspecified,
    val iconBase: Color = Color.Unspecified,
    val iconDisable: Color = Color.Unspecified,
    val iconHover: Color = Color.Unspecified,
    val iconActive: Color = Color.Unspecified,
    val messageBackground: Color = Color.Unspecified,
    val messageTimeColor: Color = Color.Unspecified,
    val messageSecondaryText: Color = Color.Unspecified,
    val messageOwnBackground: Color = Color.Unspecified,
    val messageOwnAccent: Color = Color.Unspecified,
    val messageAccentYellow: Color = Color.Unspecified,
    val messageAccentPink: Color = Color.Unspecified,
    val messageAccentPurple: Color = Color.Unspecified,
    val messageAccentGreen: Color = Color.Unspecified,
    val messageAccentBlue: Color = Color.Unspecified,
    val markdownCodeBackground: Color = Color.Unspecified,
    val markdownCodeText: Color = Color.Unspecified,
    val messageActiveCallBackground: Color = Color.Unspecified,
    val messageSelectedForeground: Color = Color.Unspecified,
    val messageReactionBackground: Color = Color.Unspecified,
    val messageReactionForeground: Color = Color.Unspecified,
    val cardBackgroundBase: Color = Color.Unspecified,
    val cardBackgroundActive: Color = Color.Unspecified,
    val bottomNavigationSelectedBackground: Color = Color.Unspecified,
    val infoCardBackground: Color = Color.Unspecified,
    val noticeBase: Color = Color.Unspecified,
    val noticeDisable: Color = Color.Unspecified,
    val noticeOnBadge: Color = Color.Unspecified,
    val noticeCounterBadge: Color = Color.Unspecified,
    val searchBackground: Color = Color.Unspecified,
    val indicatorYellow: Color = Color.Unspecified,
    val indicatorPink: Color = Color.Unspecified,
    val indicatorPurple: Color = Color.Unspecified,
    val indicatorOrange: Color = Color.Unspecified,
    val indicatorGreen: Color = Color.Unspecified,
    val indicatorRed: Color = Color.Unspecified,
    val indicatorBlue: Color = Color.Unspecified,
    val indicatorGrey: Color = Color.Unspecified,
    val chatHeaderBackground: Color = Color.Unspecified,
)
