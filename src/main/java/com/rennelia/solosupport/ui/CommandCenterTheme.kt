/*
 * Builds the app's theme from two fixed palettes, one dark and one light. CommandCenterTheme
 * resolves the appearance mode to dark or light and picks the matching palette. It maps part of
 * that palette onto a Material 3 colour scheme and sets the system bar icons to match. It then
 * provides the full palette through LocalCommandCenterColors, with the scheme, typography and
 * shapes going through MaterialTheme. Colours with no Material slot, such as stage and red, reach
 * composables only through the composition local.
 */
package com.rennelia.solosupport.ui

import android.app.Activity
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.view.WindowCompat

/**
 * Low-alpha colours such as border, brandDim and the various Bg fields use ARGB alpha, so they
 * tint whatever lies beneath them instead of painting a solid fill.
 */
val DarkCommandCenterColors = CommandCenterColors(
    isDark = true,
    bg = Color(0xFF080B11),
    surface = Color(0xFF0E1420),
    sidebar = Color(0xFF0A0E17),
    text = Color(0xFFF8FAFC),
    textSecondary = Color(0xFF94A3B8),
    textMuted = Color(0xFF7C8BA1),
    border = Color(0x14FFFFFF),
    borderStrong = Color(0x29FFFFFF),
    brand = Color(0xFFFF3B47),
    brandFill = Color(0xFFE11D48),
    brandDim = Color(0x26FF3B47),
    success = Color(0xFF10B981),
    successBg = Color(0x1F10B981),
    warning = Color(0xFFF59E0B),
    warningBg = Color(0x1FF59E0B),
    neutralBg = Color(0x1F94A3B8),
    telemetry = Color(0xFF38BDF8),
    stage = Color(0xFF04060A),
    red = Color(0xFFF87171),
)

/**
 * Unlike the dark palette, brand and brandFill are the same colour here. Stage is identical in
 * both palettes, so that area stays dark whichever mode is active.
 */
val LightCommandCenterColors = CommandCenterColors(
    isDark = false,
    bg = Color(0xFFF1F4F8),
    surface = Color(0xFFFFFFFF),
    sidebar = Color(0xFFFFFFFF),
    text = Color(0xFF0F172A),
    textSecondary = Color(0xFF475569),
    textMuted = Color(0xFF64748B),
    border = Color(0xFFE2E8F0),
    borderStrong = Color(0xFFCBD5E1),
    brand = Color(0xFFD9232E),
    brandFill = Color(0xFFD9232E),
    brandDim = Color(0x14D9232E),
    success = Color(0xFF047857),
    successBg = Color(0x1A10B981),
    warning = Color(0xFFB45309),
    warningBg = Color(0x1AF59E0B),
    neutralBg = Color(0x1A64748B),
    telemetry = Color(0xFF0284C7),
    stage = Color(0xFF04060A),
    red = Color(0xFFDC2626),
)

/**
 * Any composable that reads this outside CommandCenterTheme gets the dark palette as the default.
 */
internal val LocalCommandCenterColors = compositionLocalOf { DarkCommandCenterColors }

/**
 * Medium and large share the same 12dp radius, so Material components using either slot look
 * alike.
 */
private val CommandCenterShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(8.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp),
)

/**
 * Starts from Material's default Typography and overrides only the listed styles. Every other
 * style keeps its library defaults.
 */
private val CommandCenterTypography = Typography().let { base ->
    base.copy(
        headlineMedium = base.headlineMedium.copy(
            fontWeight = FontWeight.Bold,
            fontSize = 24.sp,
            lineHeight = 30.sp,
            letterSpacing = (-0.4).sp,
        ),
        headlineSmall = base.headlineSmall.copy(
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
            lineHeight = 26.sp,
            letterSpacing = (-0.3).sp,
        ),
        titleLarge = base.titleLarge.copy(
            fontWeight = FontWeight.Bold,
            fontSize = 17.sp,
            lineHeight = 22.sp,
        ),
        titleMedium = base.titleMedium.copy(
            fontWeight = FontWeight.SemiBold,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        ),
        bodyLarge = base.bodyLarge.copy(fontSize = 14.sp, lineHeight = 20.sp),
        bodyMedium = base.bodyMedium.copy(fontSize = 13.sp, lineHeight = 18.sp),
        bodySmall = base.bodySmall.copy(fontSize = 12.sp, lineHeight = 16.sp),
        labelLarge = base.labelLarge.copy(fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        labelMedium = base.labelMedium.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
        labelSmall = base.labelSmall.copy(fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp),
    )
}

/**
 * Kept outside the Typography, so callers apply it directly. It sets no colour, so the text colour
 * comes from the caller or the surrounding content colour.
 */
val SectionTitleStyle = TextStyle(
    fontSize = 11.sp,
    fontWeight = FontWeight.Bold,
    letterSpacing = 0.9.sp,
)

@Composable
fun CommandCenterTheme(
    appearance: AppearanceMode,
    content: @Composable () -> Unit,
) {
    val isDark = appearance.resolveDark()
    // The same Boolean drives the palette, the scheme and the system bars, so all three always
    // agree.
    val colors = if (isDark) DarkCommandCenterColors else LightCommandCenterColors

    // The two branches differ only in onSecondary, which is black on the dark scheme and white on
    // the light one. Error reuses brand, so error states look like brand accents.
    val scheme = if (isDark) {
        darkColorScheme(
            primary = colors.brandFill, onPrimary = Color.White,
            primaryContainer = colors.brandDim, onPrimaryContainer = colors.brand,
            secondary = colors.telemetry, onSecondary = Color.Black,
            tertiary = colors.textSecondary,
            background = colors.bg, onBackground = colors.text,
            surface = colors.surface, onSurface = colors.text,
            surfaceVariant = colors.surface, onSurfaceVariant = colors.textSecondary,
            error = colors.brand, onError = Color.White,
            outline = colors.borderStrong, outlineVariant = colors.border,
        )
    } else {
        lightColorScheme(
            primary = colors.brandFill, onPrimary = Color.White,
            primaryContainer = colors.brandDim, onPrimaryContainer = colors.brand,
            secondary = colors.telemetry, onSecondary = Color.White,
            tertiary = colors.textSecondary,
            background = colors.bg, onBackground = colors.text,
            surface = colors.surface, onSurface = colors.text,
            surfaceVariant = colors.surface, onSurfaceVariant = colors.textSecondary,
            error = colors.brand, onError = Color.White,
            outline = colors.borderStrong, outlineVariant = colors.border,
        )
    }

    val view = LocalView.current
    // Skipped in layout previews, where there is no real window to adjust.
    if (!view.isInEditMode) {
        // Keep the system bar icons readable against the current theme.
        SideEffect {
            // If the view's context is not itself an Activity, the bars are left unchanged.
            val window = (view.context as? Activity)?.window ?: return@SideEffect
            val controller = WindowCompat.getInsetsController(window, view)
            // Light status bars mean dark icons, so they are requested only in the light theme.
            controller.isAppearanceLightStatusBars = !isDark
            controller.isAppearanceLightNavigationBars = !isDark
        }
    }

    // The provider wraps MaterialTheme, so the content can read both the custom palette and the
    // Material scheme.
    CompositionLocalProvider(LocalCommandCenterColors provides colors) {
        MaterialTheme(
            colorScheme = scheme,
            typography = CommandCenterTypography,
            shapes = CommandCenterShapes,
            content = content,
        )
    }
}
