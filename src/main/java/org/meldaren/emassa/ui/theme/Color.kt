/*
 * Defines the app's fixed colors as 0xAARRGGBB literals, all fully opaque. The light and dark
 * variants feed the two Material palettes in Theme.kt.
 */
package org.meldaren.emassa.ui.theme

import androidx.compose.ui.graphics.Color

val Green500 = Color(0xFF4CAF50)
val Green700 = Color(0xFF388E3C)
val Green300 = Color(0xFF81C784)

val Yellow500 = Color(0xFFFFC107)
val Yellow700 = Color(0xFFFFA000)
val Yellow300 = Color(0xFFFFD54F)

val Background = Color(0xFFFFFFFF)
val Surface = Color(0xFFFAFAFA)

val BackgroundDark = Color(0xFF121212)
val SurfaceDark = Color(0xFF1E1E1E)

val OnPrimary = Color(0xFFFFFFFF)
val OnSecondary = Color(0xFF000000)
val OnBackground = Color(0xFF000000)
val OnBackgroundDark = Color(0xFFFFFFFF)
val OnSurface = Color(0xFF000000)
val OnSurfaceDark = Color(0xFFFFFFFF)

/**
 * Theme.kt uses Error in the light palette and ErrorDark in the dark one.
 */
val Error = Color(0xFFB00020)
val ErrorDark = Color(0xFFCF6679)
