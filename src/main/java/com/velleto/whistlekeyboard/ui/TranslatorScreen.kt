/*
 * Builds the translator screen from a TranslatorModel kept for the life of the composition, the
 * dictation engine's snapshot flow and the download states. Each new snapshot is handed to the
 * model. A change in download states prompts a retranslation while nothing has been translated
 * yet. The language bar and both panels read the model's languages, transcript and translation,
 * and the target panel checks which packs the pair needs and offers to download them. The controls
 * start dictation through the microphone request only while the dictation model is installed, and
 * stop it through the engine. The status line shows errors and opens the history sheet or the
 * caller's other sheets.
 */
package com.velleto.whistlekeyboard.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velleto.whistlekeyboard.app.DownloadState
import com.velleto.whistlekeyboard.app.Downloads
import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.SessionSnapshot
import com.velleto.whistlekeyboard.core.SessionSnapshot.Phase
import com.velleto.whistlekeyboard.core.TranslationCatalog
import com.velleto.whistlekeyboard.core.TranslationPack

/**
 * The foreground translator: language bar, source and target panels, Start/Stop
 * controls and a status line, plus a history sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TranslatorScreen(app: WhistleApp, requestMic: (action: () -> Unit) -> Unit, speak: (String, DictationLanguage) -> Unit, openSheet: (Sheet) -> Unit) {
    // The scope is tied to this composition, so any coroutine launched in it is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered without keys, the model keeps the first app and scope it was given for as long as
    // the screen stays composed.
    val model = remember { TranslatorModel(app, scope) }
    // Both flows are collected as Compose state, so each new snapshot or download map recomposes
    // the screen and restarts the effects keyed on them.
    val snap by app.dictation.snapshot.collectAsState()
    val downloads by app.downloads.states.collectAsState()
    // Seeded once from the settings. The mode handler below writes both this state and the
    // setting, so the screen recomposes without reading the settings again.
    var holdToTalk by remember { mutableStateOf(app.settings.holdToTalk) }
    var showHistory by remember { mutableStateOf(false) }

    // Feed each engine snapshot into the model; when download states change and
    // nothing has been translated yet, try translating again.
    LaunchedEffect(snap) { model.receive(snap) }
    LaunchedEffect(downloads) {
        if (model.translation == TranslatorModel.Translation.None) model.retranslate()
    }
    // Start is gated on the model's entry being Installed; any other state, or no entry at all,
    // counts as not installed.
    val modelInstalled = downloads[Downloads.MODEL_ID] == DownloadState.Installed

    // Both panels take weight 1, so they split equally the height left over after the language
    // bar, controls and status line.
    Column(
        Modifier.fillMaxSize().background(Theme.colors.background).safeDrawingPadding().padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        LanguageBar(model)
        SourcePanel(model, holdToTalk, Modifier.weight(1f))
        TargetPanel(app, model, downloads, speak, Modifier.weight(1f))
        // onStart goes through startDictation, which does nothing unless the model is installed
        // and otherwise asks for the microphone first.
        Controls(snap, holdToTalk, modelInstalled,
            onStart = { startDictation(modelInstalled, requestMic, model, app) },
            onStop = { app.dictation.stop() },
            onModeChange = { newMode -> app.settings.holdToTalk = newMode; holdToTalk = newMode },
        )
        // The trailing lambda is the history action; it only sets the flag that composes the sheet
        // below.
        StatusBar(model, snap, openSheet, onDismiss = model::dismissMessage) { showHistory = true }
    }

    // The sheet exists only while the flag is true, and dismissing it, picking an entry or
    // pressing done all clear the flag. A pick restores the entry into the model before the sheet
    // closes.
    if (showHistory) {
        // skipPartiallyExpanded makes the sheet open at full height, with no half-height stop.
        ModalBottomSheet(onDismissRequest = { showHistory = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Theme.colors.background) {
            HistorySheet(app.history,
                onPick = { entry -> model.restore(entry); showHistory = false },
                onDone = { showHistory = false },
            )
        }
    }
}

@Composable
private fun rememberPulseScale(listening: Boolean): Float {
    val t = rememberInfiniteTransition(label = "lvl")
    val pulse by t.animateFloat(0f, 0.5f, infiniteRepeatable(tween(1200), RepeatMode.Reverse), "lvl")
    // The pulse runs from 0 to 0.5 and back every 1200 ms. While listening the scale is 1 + 0.3 ×
    // (1 − pulse), so it moves between 1.3 at pulse 0 and 1.15 at pulse 0.5. Otherwise it stays at
    // 0.96 while the transition keeps running.
    return if (listening) 1f + 0.3f * (1f - pulse) else 0.96f
}

private fun startDictation(
    micPermission: Boolean,
    requestMic: (() -> Unit) -> Unit,
    model: TranslatorModel,
    app: WhistleApp,
) {
    // Returns without asking for the microphone when the flag is false; the screen passes whether
    // the dictation model is installed.
    if (!micPermission) return
    requestMic {
        // Runs only once requestMic invokes the action. The id is read from the snapshot before
        // start() is called, so the model gets the id the engine reported before this session
        // began.
        model.willStartDictation(app.dictation.snapshot.value.dictationId)
        app.dictation.start()
    }
}

/**
 * Applies the push-to-talk choice and persists it in the settings.
 */
private fun onHoldToTalkChanged(app: WhistleApp, setHold: (Boolean) -> Unit, hold: Boolean) {
    // The caller's state is set first, then the same value is written to the settings.
    setHold(hold)
    app.settings.holdToTalk = hold
}

/**
 * Lays out the From picker, the swap button and the To picker in one row.
 */
@Composable
private fun LanguageBar(model: TranslatorModel) {
    // Bottom alignment lines the swap button up with the picker fields rather than with the titles
    // above them.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
        // Source choices come from DictationLanguage.spoken. Its AUTO entry is labelled "Detect
        // language" instead of by its display name.
        LanguagePicker(
            title = "From",
            current = model.from,
            options = DictationLanguage.spoken,
            modifier = Modifier.weight(1f),
            label = { if (it == DictationLanguage.AUTO) "Detect language" else it.displayName },
            onSelect = model::chooseFrom,
        )
        // When canSwap is false the button is dimmed to 40% and its click is disabled, but it
        // keeps its spoken description.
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
        // Target choices come from TranslationCatalog.targets, so the To list need not match the
        // From list.
        LanguagePicker(
            title = "To",
            current = model.to,
            options = TranslationCatalog.targets,
            modifier = Modifier.weight(1f),
            label = { it.displayName },
            onSelect = model::chooseTo,
        )
    }
}

/** The source half: the source language, a copy action, and the transcript. */
@Composable
private fun SourcePanel(model: TranslatorModel, holdToTalk: Boolean, modifier: Modifier) {
    val clipboard = LocalClipboardManager.current
    // Read once per composition. Committed and pending text are both drawn, but Copy only ever
    // takes the committed part.
    val transcript = model.transcript

    Panel(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without a chosen or detected source language, prompt for detection instead.
            LangTag(model.sourceLanguage?.displayName ?: "Detect language")
            Spacer(Modifier.weight(1f))
            GhostButton(
                "Copy",
                enabled = transcript.committed.isNotEmpty(),
                onClick = { clipboard.setText(AnnotatedString(transcript.committed)) },
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
        ) {
            // The placeholder shows only while both parts are empty, so pending text alone is
            // enough to show the transcript. Its wording follows the talk mode.
            if (transcript.committed.isEmpty() && transcript.pending.isEmpty()) {
                Text(
                    if (holdToTalk) "Hold the button and speak. What you say appears here."
                    else "Tap the button and speak. What you say appears here.",
                    color = Theme.colors.placeholder,
                    fontSize = 15.sp,
                )
            } else {
                val muted = Theme.colors.muted
                // The selection container lets the user select across the whole transcript, the
                // muted pending part included.
                SelectionContainer {
                    Text(
                        text = buildAnnotatedString {
                            append(transcript.committed)
                            // Text still being recognised is shown muted.
                            withStyle(SpanStyle(color = muted)) {
                                append(transcript.pending)
                            }
                        },
                        color = Theme.colors.text,
                        fontSize = 16.sp,
                        lineHeight = 28.sp,
                    )
                }
            }
        }
    }
}

/** Target-language panel: language tag, speak and copy buttons, missing-model banner and the translation output. */
@Composable
private fun TargetPanel(
    app: WhistleApp,
    model: TranslatorModel,
    states: Map<String, DownloadState>,
    speak: (String, DictationLanguage) -> Unit,
    modifier: Modifier,
) {
    val clipboard = LocalClipboardManager.current
    Panel(modifier = modifier.fillMaxWidth()) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            LangTag(model.to.displayName)
            Spacer(Modifier.weight(1f))
            // Speak and Copy are enabled only while the model has translated text. Each click
            // reads the text again and does nothing if it has become null. Speech uses the target
            // language.
            GhostButton("Speak", enabled = model.translatedText != null,
                onClick = { model.translatedText?.let { speak(it, model.to) } })
            GhostButton("Copy", enabled = model.translatedText != null,
                onClick = { model.translatedText?.let { clipboard.setText(AnnotatedString(it)) } })
        }
        // The banner sits between the header row and the output, and draws nothing once every
        // needed pack is installed.
        MissingBanner(app, model, states)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each translation state gets its own text: a placeholder for None, a muted line while
            // translating, the result laid out for the target language, or the failure message in
            // the danger colour.
            when (val t = model.translation) {
                TranslatorModel.Translation.None -> Text(
                    "The translation appears here.", color = Theme.colors.placeholder,
                    fontSize = 15.sp,
                )

                TranslatorModel.Translation.Translating -> Text(
                    "Translating…", color = Theme.colors.muted, fontSize = 15.sp,
                )

                is TranslatorModel.Translation.Text -> SelectionContainer { TranslationText(t, model) }

                is TranslatorModel.Translation.Failed -> Text(
                    t.message, color = Theme.colors.danger, fontSize = 14.sp,
                )
            }
        }
    }
}

/**
 * Shows what stands between the chosen pair and a translation: either an unsupported source
 * language or packs still to be downloaded.
 */
@Composable
private fun MissingBanner(app: WhistleApp, model: TranslatorModel, packStates: Map<String, DownloadState>) {
    // A null result means no pack list applies. Then a notice is shown only if a source language
    // is set, and nothing at all while the language is being detected.
    val missing = model.packsNeeded()
    if (missing == null) {
        val source = model.sourceLanguage ?: return
        Box(Modifier.padding(vertical = 4.dp), contentAlignment = Alignment.TopStart) {
            Banner { Text("Translating from ${source.displayName} isn't available yet.", color = Theme.colors.text, fontSize = 13.sp) }
        }
        return
    }
    // A pack with no entry in the map counts as Missing. For example, with packs A and B where
    // only A is Installed, only B remains and the banner names only B.
    val needed = missing.filter { (packStates[it.id] ?: DownloadState.Missing) != DownloadState.Installed }
    if (needed.isEmpty()) return
    // If any still-needed pack is downloading or installing, the banner shows progress instead of
    // the Download button.
    val busy = needed.filter {
        val s = packStates[it.id] ?: DownloadState.Missing
        s is DownloadState.Downloading || s == DownloadState.Installing
    }
    // Titles are joined with " and ", so two packs read as "A and B isn't downloaded."
    val names = needed.joinToString(" and ") { it.title }
    Box(Modifier.padding(vertical = 4.dp), contentAlignment = Alignment.TopStart) {
        Banner {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (busy.isEmpty()) {
                    Text("$names isn't downloaded.", modifier = Modifier.weight(1f), color = Theme.colors.text, fontSize = 13.sp)
                    val total = needed.sumOf { it.size }
                    // The label shows the summed size of every needed pack, and pressing the
                    // button requests a download for each of them.
                    SmallProminentButton("Download · ${megabytes(total)}") {
                        needed.forEach { app.downloads.download(it) }
                    }
                } else {
                    Text("Downloading $names…", modifier = Modifier.weight(1f), color = Theme.colors.text, fontSize = 13.sp)
                    // Progress is bytes done over bytes needed. For example, packs of 100 and 300
                    // where the first is Downloading at 0.5 and the second is Installing give (50
                    // + 300) / 400 = 0.875. A needed pack still Missing adds 0.
                    val total = needed.sumOf { it.size }.toDouble()
                    // A pack that is installing counts as fully downloaded.
                    val done = needed.sumOf {
                        val s = packStates[it.id] ?: DownloadState.Missing
                        if (s is DownloadState.Downloading) s.fraction * it.size
                        else if (s == DownloadState.Installing) it.size.toDouble()
                        else 0.0
                    }
                    // Progress is passed as a lambda, so the value is read when the indicator
                    // draws.
                    LinearProgressIndicator(progress = { (done / total).toFloat() }, modifier = Modifier.width(70.dp))
                }
            }
        }
    }
}

/**
 * One row holds the error text, a dismiss button, the history button and the buttons that open the
 * other sheets.
 */
@Composable
private fun StatusBar(
    model: TranslatorModel,
    snapshot: SessionSnapshot,
    onOpenSheet: (Sheet) -> Unit,
    onDismiss: () -> Unit,
    onHistory: () -> Unit,
) {
    // The model's own message wins; otherwise show the error of a failed translation.
    val text = model.message
        ?: (model.translation as? TranslatorModel.Translation.Failed)?.message
    Row(Modifier.fillMaxWidth().heightIn(min = 28.dp), verticalAlignment = Alignment.CenterVertically) {
        // The text takes the remaining width and is empty when there is no message. The dismiss
        // button stays visible regardless and always calls onDismiss.
        Text(text.orEmpty(), Modifier.weight(1f), color = Theme.colors.danger, fontSize = 12.sp, maxLines = 2)
        TextButton(onClick = onDismiss, contentPadding = PaddingValues(horizontal = 6.dp)) {
            Icon(Theme.Icon.Close, contentDescription = "Dismiss message", Modifier.size(16.dp), tint = Theme.colors.danger)
        }
        TextButton(onClick = onHistory, contentPadding = PaddingValues(horizontal = 6.dp)) {
            Text("History", fontSize = 12.sp)
        }
        // The three sheet buttons are built from one list of label and sheet pairs, in the order
        // listed.
        listOf("Keyboard" to Sheet.KEYBOARD, "Languages" to Sheet.LANGUAGES, "Credits" to Sheet.CREDITS).forEach { (label, sheet) ->
            TextButton(onClick = { onOpenSheet(sheet) }, contentPadding = PaddingValues(horizontal = 6.dp)) {
                Text(label, fontSize = 12.sp)
            }
        }
    }
}

/**
 * A titled field showing the current label, which opens a dropdown of the given options.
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
    // Each picker holds its own open flag, so the From and To menus open independently.
    var open by remember { mutableStateOf(false) }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(
            title,
            color = Theme.colors.muted,
            fontSize = 11.sp
        )
        Box {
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
                Text(
                    label(current),
                    modifier = Modifier.weight(1f),
                    color = Theme.colors.text,
                    fontSize = 15.sp,
                    maxLines = 1,
                )
                Text("\u25be", color = Theme.colors.muted, fontSize = 12.sp)
            }
            // Placed in the same Box as the field, the menu drops down from the field.
            DropdownMenu(
                expanded = open,
                onDismissRequest = { open = false },
            ) {
                // The select lambda is remembered per onSelect and language, so it is reused while
                // neither changes. It closes the menu before reporting the choice.
                options.forEach { language ->
                    val selectLanguage = remember(onSelect, language) {
                        {
                            open = false
                            onSelect(language)
                        }
                    }
                    // The current language is drawn in the text colour and the others are muted.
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
 * For right-to-left text the direction is forced to Rtl and the text is aligned right. Otherwise
 * the direction comes from the content itself and the alignment is left. The size defaults to 20
 * sp.
 */
private fun bodyStyle(rtl: Boolean, size: Int = 20) = TextStyle(
    fontSize = size.sp,
    textDirection = if (rtl) TextDirection.Rtl else TextDirection.Content,
    textAlign = if (rtl) TextAlign.Right else TextAlign.Left,
)

/** A finished translation, laid out right to left for a language written that way. */
@Composable
private fun TranslationText(t: TranslatorModel.Translation.Text, model: TranslatorModel) {
    // The layout follows the target language's isRightToLeft flag, not the characters of the
    // result.
    Text(t.text, Modifier.fillMaxWidth(), color = Theme.colors.text, style = bodyStyle(model.to.isRightToLeft))
}

/*
 * The Controls composable draws the session controls: the action button with
 * its hold or tap gesture, the mode menu, the phase label and the level bar.
 */

@Composable
private fun Controls(
    snapshot: SessionSnapshot,
    holdToTalk: Boolean,
    enabled: Boolean,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onModeChange: (Boolean) -> Unit,
) {
    // busy covers transcribing and translating. While busy, a tap neither starts nor stops, and a
    // press in hold mode is ignored.
    val listening = snapshot.phase == Phase.LISTENING
    val busy = snapshot.phase == Phase.TRANSCRIBING || snapshot.phase == Phase.TRANSLATING
    val haptics = LocalHapticFeedback.current
    // Haptic cues when recording starts and stops.
    var wasListening by remember { mutableStateOf(false) }
    // Reruns each time listening flips. Entering listening gives a long-press buzz, and leaving it
    // gives a lighter tick only if it was listening before, so the first idle composition stays
    // silent.
    LaunchedEffect(listening) {
        if (listening) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        } else if (wasListening) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        wasListening = listening
    }
    // The label doubles as the pill's spoken description. For example, in tap mode while listening
    // it reads "Tap to stop"; any phase other than the three named shows the idle prompt for the
    // mode.
    val label = when (snapshot.phase) {
        Phase.LISTENING -> if (holdToTalk) "Listening…" else "Tap to stop"
        Phase.TRANSCRIBING -> "Transcribing…"
        Phase.TRANSLATING -> "Translating…"
        else -> if (holdToTalk) "Hold to talk" else "Tap to talk"
    }
    var menuOpen by remember { mutableStateOf(false) }

    val pulse = rememberInfiniteTransition(label = "pulse")
    // The alpha swings from 1 to 0.3 and back every 600 ms, and is applied to the dot only while
    // listening or busy.
    val dotAlpha = pulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "dot",
    )

    // In tap mode one control both starts and stops: listening stops, idle starts, and busy does
    // nothing.
    fun toggleTap() {
        if (listening) onStop() else if (!busy) onStart()
    }
    // The gesture block below does not restart when listening begins, or a held press would end
    // with it; a tap reaches the latest toggle through this holder.
    val currentToggleTap by rememberUpdatedState { toggleTap() }

    Column(
        modifier = Modifier.padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // The action pill.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 52.dp)
                    .background(if (listening) Theme.colors.recording else Theme.colors.panel, RoundedCornerShape(50))
                    .border(1.dp, if (listening) Color.Transparent else Theme.colors.line, RoundedCornerShape(50))
                    .alpha(if (enabled) 1f else 0.45f)
                    .semantics {
                        role = Role.Button
                        contentDescription = label
                        // The accessibility click always uses the tap toggle, even in hold mode,
                        // and reports the event as handled. Starting still depends on what onStart
                        // does.
                        onClick { toggleTap(); true }
                    }
                    .pointerInput(holdToTalk, busy, enabled) {
                        // The block restarts only when the mode, busy or enabled changes.
                        if (holdToTalk) {
                            // In hold mode a press starts dictation, and the finally block stops
                            // it on release or when the gesture is cancelled, so no session
                            // outlives the press. A press that begins while busy or disabled does
                            // nothing, including on release.
                            detectTapGestures(
                                onPress = {
                                    if (busy || !enabled) return@detectTapGestures
                                    onStart()
                                    try {
                                        awaitRelease()
                                    } finally {
                                        onStop()
                                    }
                                },
                            )
                        } else {
                            // In tap mode each tap calls the latest toggle through the
                            // updated-state holder.
                            detectTapGestures(onTap = { currentToggleTap() })
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
                // The dot stays at 0.85 alpha when idle and pulses while listening or busy. It is
                // white on the recording background, muted while busy, and in the recording colour
                // when idle.
                Box(
                    modifier = Modifier
                        .size(12.dp)
                        .alpha(if (!listening && !busy) 0.85f else dotAlpha.value)
                        .background(
                            when {
                                listening -> Color.White
                                busy -> Theme.colors.muted
                                else -> Theme.colors.recording
                            },
                            CircleShape,
                        ),
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = label,
                    color = if (listening) Color.White else Theme.colors.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Box {
                TextButton(onClick = { menuOpen = true }) {
                    Text(
                        text = "Transcribe ▾",
                        color = Theme.colors.accent,
                        fontFamily = JetBrainsMonoFamily,
                        fontSize = 13.sp,
                    )
                }
                // The menu offers the two talk modes with the current one in bold. Choosing either
                // closes the menu before reporting the mode.
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(
                        text = {
                            Text(
                                "Hold to talk",
                                fontWeight = if (holdToTalk) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        },
                        onClick = { menuOpen = false; onModeChange(true) },
                    )
                    DropdownMenuItem(
                        text = {
                            Text(
                                "Tap to talk",
                                fontWeight = if (!holdToTalk) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        },
                        onClick = { menuOpen = false; onModeChange(false) },
                    )
                }
            }
        }

        // Listen-level indicator, driven by the mic level while listening and
        // hidden otherwise. It keeps a fixed height so the layout never jumps.
        LinearProgressIndicator(
            progress = { if (listening) snapshot.level else 0f },
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .alpha(if (listening) 1f else 0f),
            color = Theme.colors.accent,
            trackColor = Theme.colors.line,
            // No stop indicator at the end of the track.
            drawStopIndicator = {},
        )
    }
}
