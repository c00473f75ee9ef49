package com.velleto.whistlekeyboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/** A rounded, outlined card that stacks its content. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(14.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .background(Theme.colors.panel, RoundedCornerShape(10.dp))
            .border(1.dp, Theme.colors.line, RoundedCornerShape(10.dp))
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A small label naming a language or a pair. */
@Composable
fun LangTag(text: String) {
    Text(text, color = Theme.colors.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = JetBrainsMonoFamily)
}

/** A quiet text button for secondary actions. */
@Composable
fun GhostButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled, contentPadding = PaddingValues(horizontal = 8.dp)) {
        Text(text, fontSize = 13.sp)
    }
}

/** A tinted strip for notices inside a panel. */
@Composable
fun Banner(content: @Composable () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(Theme.colors.accent.copy(alpha = 0.12f), RoundedCornerShape(8.dp))
            .padding(10.dp),
    ) { content() }
}

/** A compact filled button for the main action of a row. */
@Composable
fun SmallProminentButton(text: String, onClick: () -> Unit) {
    Button(onClick = onClick, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)) {
        Text(text, fontSize = 13.sp)
    }
}

/** A byte count as decimal megabytes, e.g. "16.9 MB". */
fun megabytes(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)
