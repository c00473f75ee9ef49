package com.velleto.whistlekeyboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.TranslationCatalog

private fun startDictation(
    micPermission: Boolean,
    requestMic: (() -> Unit) -> Unit,
    model: TranslatorModel,
    app: WhistleApp,
) {
    // Without microphone permission nothing happens, and requestMic is never called.
    if (!micPermission) return
    // Dictation starts only when requestMic invokes this callback.
    requestMic {
        // The id is read before start(), so the model gets the id in effect before this dictation
        // begins.
        model.willStartDictation(app.dictation.snapshot.value.dictationId)
        app.dictation.start()
    }
}

/**
 * Applies the push-to-talk choice and persists it in the settings.
 */
private fun onHoldToTalkChanged(app: WhistleApp, setHold: (Boolean) -> Unit, hold: Boolean) {
    // Local state changes first, then the choice is written to settings.
    setHold(hold)
    app.settings.holdToTalk = hold
}

// MARK: - Pieces

@Composable
private fun LanguageBar(model: TranslatorModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
        LanguagePicker(
            label = "From",
            selected = model.from,
            options = DictationLanguage.spoken,
            modifier = Modifier.weight(1f),
            name = { if (it == DictationLanguage.AUTO) "Detect language" else it.displayName },
            onSelect = model::chooseFrom,
        )
        Box(
            Modifier
                .size(40.dp, 36.dp)
                .background(Theme.colors.panel, RoundedCornerShape(7.dp))
                .border(1.dp, Theme.colors.line, RoundedCornerShape(7.dp))
                .alpha(if (model.canSwap) 1f else 0.4f)
                .clickable(enabled = model.canSwap, role = Role.Button, onClick = { model.swap() })
                .semantics(mergeDescendants = false) { contentDescription = "Swap languages" },
            contentAlignment = Alignment.Center,
        ) { Text("⇄", color = Theme.colors.accent, fontSize = 18.sp) }
        LanguagePicker(
            label = "To",
            selected = model.to,
            options = TranslationCatalog.targets,
            modifier = Modifier.weight(1f),
            name = { it.displayName },
            onSelect = model::chooseTo,
        )
    }
}
