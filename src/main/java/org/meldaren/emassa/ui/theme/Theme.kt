/*
 * Builds the app's Material theme from two fixed palettes and wraps the given content in it. The
 * dark palette is used when darkTheme is true, which by default follows the system setting. After
 * each successful composition, a side effect colors the status bar with the palette's
 * primaryVariant and sets the contrast of its icons. Both palettes use Green700 as primaryVariant,
 * so the bar has the same color in either mode.
 */
package org.meldaren.emassa.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val LightColorPalette = lightColors(
    primary = Green500,
    primaryVariant = Green700,
    secondary = Yellow500,
    secondaryVariant = Yellow700,
    background = Background,
    surface = Surface,
    error = Error,
    onPrimary = OnPrimary,
    onSecondary = OnSecondary,
    onBackground = OnBackground,
    onSurface = OnSurface,
    onError = OnPrimary,
)

private val DarkColorPalette = darkColors(
    primary = Green300,
    primaryVariant = Green700,
    secondary = Yellow300,
    secondaryVariant = Yellow700,
    background = BackgroundDark,
    surface = SurfaceDark,
    error = ErrorDark,
    onPrimary = OnPrimary,
    onSecondary = OnSecondary,
    onBackground = OnBackgroundDark,
    onSurface = OnSurfaceDark,
    onError = OnPrimary,
)

@Composable
fun EmassaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colors = if (darkTheme) DarkColorPalette else LightColorPalette
    val view = LocalView.current

    // The window work is skipped in edit mode, such as previews, where there may be no hosting
    // Activity.
    if (!view.isInEditMode) {
        SideEffect {
            // This cast expects the view's context to be an Activity itself; any other context
            // type makes it throw.
            val window = (view.context as Activity).window
            window.statusBarColor = colors.primaryVariant.toArgb()
            // A light status bar appearance means dark icons, which are set only for the light
            // theme.
            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colors = colors,
        content = content
    )
}
