package com.rennelia.solosupport.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/**
 * Static access to the theme tokens. Colors follow the active light/dark palette;
 * the mono font is mode-independent.
 */
object Cc {
    /** The token colors for the currently active (light/dark) palette. */
    val colors: CommandCenterColors
        /**
         * Reads the composition local, so call it only during composition. Readers recompose when
         * the palette changes.
         */
        @Composable get() = LocalCommandCenterColors.current

    /** The platform monospace font family. */
    val mono: FontFamily = FontFamily.Monospace
}
