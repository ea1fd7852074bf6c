/*
 * Wraps content in Material 3 with one fixed dark scheme built from the palette colours.
 */
package com.app.aiimglarger.presentation.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only these roles are set; darkColorScheme fills every other role with its own defaults.
 */
private val DarkColors = darkColorScheme(
    primary = PrimaryBlue,
    onPrimary = Color.White,
    background = BackgroundDark,
    onBackground = Color.White,
    surface = BackgroundDark,
    onSurface = Color.White,
    surfaceVariant = SystemGray5Dark
)

/** The app's dark Material 3 theme. */
@Composable
fun AiEnlargerTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = DarkColors, content = content)
}
