package com.velleto.whistlekeyboard.ui

import androidx.compose.ui.graphics.Color

/** The app's color palette. */
data class WhistleColors(
    val background: Color,
    val panel: Color,
    val line: Color,
    val muted: Color,
    val placeholder: Color,
    val accent: Color,
    val recording: Color,
    val danger: Color,
    val text: Color,
)
