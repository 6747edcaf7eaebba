package ru.ixvomex.workspace.beta.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import ru.ixvomex.workspace.beta.data.WorkspaceThemeMode

/** The palette of the screens below; the light one where no theme provides another. */
val LocalWorkspaceColorsPalette = staticCompositionLocalOf { LightWorkspaceColorsPalette }

/**
 * The app's theme: the light or dark palette as [mode] says (SYSTEM follows the device), and a
 * Material color scheme made from it.
 */
@Composable
fun WorkspaceTheme(mode: WorkspaceThemeMode, content: @Composable () -> Unit) {
    val dark = when (mode) {
        WorkspaceThemeMode.SYSTEM -> isSystemInDarkTheme()
        WorkspaceThemeMode.LIGHT -> false
        WorkspaceThemeMode.DARK -> true
    }
    val palette = if (dark) DarkWorkspaceColorsPalette else LightWorkspaceColorsPalette
    val base = if (dark) darkColorScheme() else lightColorScheme()
    val colorScheme = base.copy(
        primary = palette.primary,
        onPrimary = palette.onPrimary,
        background = palette.background,
        onBackground = palette.textHeaders,
        surface = palette.surface,
        onSurface = palette.textHeaders,
        onSurfaceVariant = palette.textAdditional50,
    )
    CompositionLocalProvider(LocalWorkspaceColorsPalette provides palette) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}
