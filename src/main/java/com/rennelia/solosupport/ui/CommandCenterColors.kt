package com.rennelia.solosupport.ui

import androidx.compose.ui.graphics.Color

/**
 * One palette per appearance; CommandCenterTheme provides the matching instance through
 * LocalCommandCenterColors and maps part of it onto Material roles.
 */
class CommandCenterColors(
    val isDark: Boolean,
    val bg: Color,
    val surface: Color,
    val sidebar: Color,
    val text: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val border: Color,
    val borderStrong: Color,
    val brand: Color,
    val brandFill: Color,
    val brandDim: Color,
    val success: Color,
    val successBg: Color,
    val warning: Color,
    val warningBg: Color,
    val neutralBg: Color,
    val telemetry: Color,
    val stage: Color,
    /** An alert red kept apart from brand, so urgent accents stay red whatever the brand colour. */
    val red: Color,
)
