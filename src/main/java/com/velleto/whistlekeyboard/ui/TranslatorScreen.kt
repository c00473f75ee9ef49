package com.velleto.whistlekeyboard.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velleto.whistlekeyboard.app.DownloadState
import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.DictationLanguage

/**
 * The foreground translator: language bar, source and target panels, Start/Stop
 * controls and a status line, plus a history sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranslatorScreen(app: WhistleApp, requestMic: (action: () -> Unit) -> Unit, speak: (String, DictationLanguage) -> Unit, openSheet: (Sheet) -> Unit) {
    val scope = rememberCoroutineScope()
    // The model is created once per composition entry and keeps the app and scope it was first
    // given.
    val model = remember { TranslatorModel(app, scope) }
    val snap by app.dictation.snapshot.collectAsState()
    val downloads by app.downloads.states.collectAsState()
    // Seeded from settings only once; onModeChange writes both the setting and this state so they
    // stay in step.
    var holdToTalk by remember { mutableStateOf(app.settings.holdToTalk) }
    var showHistory by remember { mutableStateOf(false) }

    // Feed each engine snapshot into the model; when download states change and
    // nothing has been translated yet, try translating again.
    LaunchedEffect(snap) { model.receive(snap) }
    LaunchedEffect(downloads) {
        // Retry only while nothing has been translated yet, so a finished translation is not
        // redone on every download progress change.
        if (model.translation == TranslatorModel.Translation.None) model.retranslate()
    }
    // Start is gated on the "whistle" entry being Installed; any other state, or no entry at all,
    // counts as not installed.
    val modelInstalled = downloads["whistle"] == DownloadState.Installed

    Column(
        Modifier.fillMaxSize().background(Theme.colors.background).safeDrawingPadding().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        LanguageBar(model)
        // Source and target panels each take weight 1f, so they split the leftover height equally.
        SourcePanel(model, holdToTalk, Modifier.weight(1f))
        TargetPanel(app, model, downloads, speak, Modifier.weight(1f))
        Controls(snap, holdToTalk, modelInstalled,
            onStart = { startTranslator(modelInstalled, requestMic, model, app) },
            onStop = { app.dictation.stop() },
            onModeChange = { newMode -> app.settings.holdToTalk = newMode; holdToTalk = newMode },
        )
        StatusBar(model, snap, openSheet) { showHistory = true }
    }

    if (showHistory) {
        // skipPartiallyExpanded makes the history sheet open fully rather than stopping at half
        // height.
        ModalBottomSheet(onDismissRequest = { showHistory = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Theme.colors.background) {
            HistorySheet(app.history,
                onRestore = { entry -> model.restore(entry); showHistory = false },
                onClose = { showHistory = false },
            )
        }
    }
}

@Composable
private fun LanguageBar(model: TranslatorModel) {
    var pickSpeak by remember { mutableStateOf(false) }
    var pickTo by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        LangPill("Speak: ${model.speakLanguage.displayName}") { pickSpeak = true }
        // The two equal spacers keep the arrow centred between the pills.
        Spacer(Modifier.weight(1f))
        Text("⇄", color = Theme.textSecondary, fontSize = 18.sp, modifier = Modifier.padding(horizontal = 8.dp))
        Spacer(Modifier.weight(1f))
        LangPill("Translate to: ${model.translateTo.displayName}") { pickTo = true }
    }
    // The speak picker never highlights an entry, because isCurrent always returns false here.
    if (pickSpeak) LanguagePickerDialog("Speak language", DictationLanguage.SETTINGS_ENTRIES, { false }, { model.setSpeak(it) }) { pickSpeak = false }
    if (pickTo) LanguagePickerDialog("Translate to", Translator.targets, { it == model.translateTo }, { model.setTranslateTo(it) }) { pickTo = false }
}

@Composable
private fun LangPill(text: String, onClick: () -> Unit) {
    Surface(shape = RoundedCornerShape(50), color = Theme.card, border = BorderStroke(1.dp, Theme.hairline), onClick = onClick) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(text, color = Theme.accent, fontSize = 15.sp)
            Spacer(Modifier.width(4.dp)); Text("▾", color = Theme.textSecondary, fontSize = 11.sp)
        }
    }
}

@Composable
private fun LanguagePickerDialog(title: String, options: List<DictationLanguage>, isCurrent: (DictationLanguage) -> Boolean, onPick: (DictationLanguage) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, containerColor = Theme.card, titleContentColor = Theme.textPrimary,
        title = { Text(title, fontWeight = FontWeight.SemiBold) },
        text = { Column { options.forEach { lang -> TextButton(onClick = { onPick(lang); onDismiss() }, Modifier.fillMaxWidth()) { Text(lang.displayName, color = if (isCurrent(lang)) Theme.accent else Theme.textPrimary, fontSize = 15.sp) } } } },
        confirmButton = {}, dismissButton = { TextButton(onDismiss) { Text("Close") } },
    )
}
@Composable
private fun rememberPulseScale(listening: Boolean): Float {
    val t = rememberInfiniteTransition(label = "lvl")
    val pulse by t.animateFloat(0f, 0.5f, infiniteRepeatable(tween(1200), RepeatMode.Reverse), "lvl")
    // Pulse runs from 0 to 0.5 and back every 1200 ms, so while listening the scale swings between
    // 1.3 (pulse 0) and 1.15 (pulse 0.5); when idle it stays at a fixed 0.96 even though the
    // transition keeps running.
    return if (listening) 1f + 0.3f * (1f - pulse) else 0.96f
}
