/*
 * Holds five Compose colors as one immutable value.
 */
package com.velleto.whistlekeyboard.ime

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two instances with equal colors compare equal.
 */
internal data class KeyColors(
    val board: Color,
    val key: Color,
    val function: Color,
    val label: Color,
    val secondary: Color,
)
