/*
 * Defines light and dark palettes and exposes the active one through a composition local.
 * WhistleTheme picks the palette from the system dark setting, maps some of its roles onto
 * Material's color scheme, then provides the palette. Composables read it through Theme.colors,
 * which only sees WhistleTheme's choice inside its content.
 */
package com.velleto.whistlekeyboard.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.velleto.whistlekeyboard.R

object Theme {
    val colors: WhistleColors
        /**
         * Falls back to LightColors when read outside any WhistleTheme, since that is the local's
         * default.
         */
        @Composable get() = LocalWhistleColors.current

    object Icon {
        val Close = Icons.Default.Close
    }
}

private val LightColors = WhistleColors(
    background = Color(0xFFF7F7F5),
    panel = Color.White,
    line = Color(0xFFE2E2DE),
    muted = Color(0xFF6E6E73),
    placeholder = Color(0xFFA0A0A5),
    accent = Color(0xFF2F6FEB),
    recording = Color(0xFFE5484D),
    danger = Color(0xFFD93036),
    text = Color(0xFF1C1C1E),
)

private val DarkColors = WhistleColors(
    background = Color(0xFF111113),
    panel = Color(0xFF1C1C1F),
    line = Color(0xFF2E2E33),
    muted = Color(0xFF9A9AA0),
    placeholder = Color(0xFF6A6A70),
    accent = Color(0xFF5B8DEF),
    recording = Color(0xFFFF5A5F),
    danger = Color(0xFFFF6B6B),
    text = Color(0xFFF2F2F5),
)

/**
 * A static local: changing the provided palette recomposes the whole subtree below the provider.
 */
val LocalWhistleColors = staticCompositionLocalOf { LightColors }

val JetBrainsMonoFamily = FontFamily(Font(R.font.jetbrains_mono))

/** The app's palette, light or dark with the system, under Material's components. */
@Composable
fun WhistleTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val colors = if (dark) DarkColors else LightColors
    // Roles not overridden below keep Material's defaults for the chosen mode.
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    MaterialTheme(
        colorScheme = scheme.copy(
            primary = colors.accent,
            background = colors.background,
            surface = colors.panel,
            onSurface = colors.text,
            error = colors.danger,
        ),
    ) {
        CompositionLocalProvider(LocalWhistleColors provides colors, content = content)
    }
}
