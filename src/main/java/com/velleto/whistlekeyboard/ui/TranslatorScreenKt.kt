package com.velleto.whistlekeyboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velleto.whistlekeyboard.core.DictationLanguage

/**
 * Collapsed picker showing the current language, with a dropdown that lists every entry of
 * options. The menu's open state is local and resets when the composable leaves composition.
 */
@Composable
private fun LanguagePicker(
    title: String,
    current: DictationLanguage,
    options: List<DictationLanguage>,
    modifier: Modifier,
    label: (DictationLanguage) -> String,
    onSelect: (DictationLanguage) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            title,
            color = Theme.colors.muted,
            fontSize = 11.sp
        )
        // The Box anchors the DropdownMenu to the row, so the menu opens at the row.
        Box {
            // clickable comes before padding, so the whole 36dp row, padding included, opens the
            // menu.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(36.dp)
                    .background(Theme.colors.panel, RoundedCornerShape(7.dp))
                    .border(1.dp, Theme.colors.line, RoundedCornerShape(7.dp))
                    .clickable(role = Role.DropdownList) { open = true }
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the label all leftover width, keeping the trailing glyph at the
                // right edge; a long label is cut to one line.
                Text(
                    label(current),
                    modifier = Modifier.weight(1f),
                    color = Theme.colors.text,
                    fontSize = 15.sp,
                    maxLines = 1,
                )
                Text("\u25be", color = Theme.colors.muted, fontSize = 12.sp)
            }
            DropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
            ) {
                options.forEach { language ->
                    val selectLanguage = remember(onSelect, language) {
                        {
                            // Closes the menu before the caller sees the choice.
                            open = false
                            onSelect(language)
                        }
                    }
                    DropdownMenuItem(
                        text = {
                            Text(
                                label(language),
                                color = if (language == current) Theme.colors.text else Theme.colors.muted,
                            )
                        },
                        onClick = selectLanguage,
                    )
                }
            }
        }
    }
}

/**
 * With rtl false, direction follows the text's content but alignment stays Left, so right-to-left
 * content is still left-aligned.
 */
private fun bodyStyle(rtl: Boolean, size: Int = 20) = TextStyle(
    fontSize = size.sp,
    textDirection = if (rtl) TextDirection.Rtl else TextDirection.Content,
    textAlign = if (rtl) TextAlign.Right else TextAlign.Left,
)
