package com.velleto.whistlekeyboard.ui

import androidx.compose.runtime.Composable

object Theme {
    val colors: WhistleColors
        @Composable get() = LocalWhistleColors.current
}
