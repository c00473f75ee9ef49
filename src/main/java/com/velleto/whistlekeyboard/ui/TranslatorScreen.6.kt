package com.velleto.whistlekeyboard.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velleto.whistlekeyboard.core.SessionSnapshot

@Composable
private fun StatusBar(
    model: TranslatorModel,
    snapshot: SessionSnapshot,
    onOpenSheet: (Sheet) -> Unit,
    onDismiss: () -> Unit,
) {
    // The model's own message wins; otherwise show the error of a failed translation.
    val text = model.message
        ?: (model.translation as? TranslatorModel.Translation.Failed)?.message
    // The 28dp minimum keeps the bar's height steady when there is no message and the text is
    // empty.
    Row(Modifier.fillMaxWidth().heightIn(min = 28.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null message shows as empty text; weight(1f) lets the text take the leftover width so
        // the buttons stay at the right end.
        Text(text.orEmpty(), Modifier.weight(1f), color = Theme.colors.danger, fontSize = 12.sp, maxLines = 2)
        TextButton(onClick = onDismiss, contentPadding = PaddingValues(horizontal = 6.dp)) {
            Icon(Theme.Icon.Close, contentDescription = "Dismiss message", Modifier.size(16.dp), tint = Theme.colors.danger)
        }
        // List order sets the left-to-right order of the sheet buttons.
        listOf("Keyboard" to Sheet.KEYBOARD, "Languages" to Sheet.LANGUAGES, "Credits" to Sheet.CREDITS).forEach { (label, sheet) ->
            TextButton(onClick = { onOpenSheet(sheet) }, contentPadding = PaddingValues(horizontal = 6.dp)) {
                Text(label, fontSize = 12.sp)
            }
        }
    }
}
