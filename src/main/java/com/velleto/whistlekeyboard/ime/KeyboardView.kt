/*
 * Draws the keyboard's input view in Compose: a status strip above rows of keys, all built from
 * one WhistleIme.UiState. KeyboardView picks a palette and asks KeyboardLayout for the rows of the
 * current page. It hands each key to Key, which sizes, colors and labels the key and wires touches
 * to the caller's callbacks. StatusStrip turns the dictation status into styled text, a level bar
 * while listening, a mode chip and an optional action link. The view keeps no state of its own:
 * every change arrives as a new UiState, and every input leaves through onKey, onDelete, onChip or
 * onAction.
 */
package com.velleto.whistlekeyboard.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velleto.whistlekeyboard.core.KeyboardKey
import com.velleto.whistlekeyboard.core.KeyboardLayout
import com.velleto.whistlekeyboard.core.KeyboardPage
import com.velleto.whistlekeyboard.core.KeyboardStatus
import com.velleto.whistlekeyboard.core.ShiftState
import com.velleto.whistlekeyboard.ui.Theme

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Picks one of two fixed five-color palettes from the system dark-theme setting, so the keyboard
 * follows the device theme.
 */
@Composable
private fun keyColors(): KeyColors = if (isSystemInDarkTheme()) {
    KeyColors(Color(0xFF1B1B1D), Color(0xFF5A5A5E), Color(0xFF3A3A3C), Color.White, Color(0xFFAEAEB2))
} else {
    KeyColors(Color(0xFFD1D3D9), Color.White, Color(0xFFABB0BA), Color.Black, Color(0xFF6E6E73))
}

@Composable
fun KeyboardView(
    ui: WhistleIme.UiState,
    onKey: (KeyboardKey) -> Unit,
    onDelete: () -> Unit,
    onChip: () -> Unit,
    onAction: () -> Unit,
) {
    val colors = keyColors()
    // While the status reports busy, every key except Mic and Globe is dimmed and gets no touch
    // handler (see active in Key).
    val enabled = !ui.status.isBusy
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.board)
            .navigationBarsPadding()
            .padding(horizontal = 3.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        StatusStrip(ui, colors, onChip, onAction)
        KeyboardLayout.rows(ui.page, ui.showsGlobe).forEachIndexed { rowIndex, row ->
            Row(
                modifier = Modifier.fillMaxWidth().height(54.dp).padding(vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // On the letters page the second row gets a half-weight spacer at each end. Its
                // keys are therefore inset by about half a character key's width on each side.
                if (ui.page == KeyboardPage.LETTERS && rowIndex == 1) Spacer(Modifier.weight(0.5f))
                row.forEach { Key(it, ui, colors, enabled, onKey, onDelete) }
                if (ui.page == KeyboardPage.LETTERS && rowIndex == 1) Spacer(Modifier.weight(0.5f))
            }
        }
    }
}

@Composable
private fun StatusStrip(
    state: WhistleIme.UiState,
    colors: KeyColors,
    onChip: () -> Unit,
    onAction: () -> Unit,
) {
    val status = state.status
    val label = colors.label
    val secondary = colors.secondary
    // Builds one AnnotatedString so committed text and hint text can share a single Text, limited
    // to two lines with an ellipsis.
    val annotated = buildAnnotatedString {
        fun add(text: String, color: Color = label) {
            withStyle(SpanStyle(color = color)) { append(text) }
        }
        when (status) {
            KeyboardStatus.MicPermissionNeeded -> add("To dictate, open Whistle Keyboard and allow the microphone.", secondary)
            KeyboardStatus.ModelMissing -> add("To dictate, open Whistle Keyboard and download the speech model.", secondary)
            // Ready and Finished both show the note when one is set, and the tap hint otherwise.
            KeyboardStatus.Ready, is KeyboardStatus.Finished -> add(state.note ?: "Tap 🎤 and speak.", secondary)
            is KeyboardStatus.Listening -> {
                // The placeholder appears only when both committed and pending are empty.
                // Committed text uses the label color. Pending text uses the secondary color at
                // 0.7 alpha, with a space before it only when committed text exists. For example,
                // committed "hello" and pending "wor" show "hello wor", while empty committed text
                // shows just "wor".
                if (status.committed.isEmpty() && status.pending.isEmpty()) add("Listening…", secondary)
                add(status.committed)
                if (status.pending.isNotEmpty()) {
                    add((if (status.committed.isEmpty()) "" else " ") + status.pending, secondary.copy(alpha = 0.7f))
                }
            }
            is KeyboardStatus.Transcribing -> {
                add(status.committed)
                // With no committed text this shows "Transcribing…"; otherwise the committed text
                // is followed by " …".
                add(if (status.committed.isEmpty()) "Transcribing…" else " …", secondary)
            }
            is KeyboardStatus.Translating -> {
                add(status.committed)
                add(" → translating…", secondary)
            }
            is KeyboardStatus.Error -> add(status.message, Theme.colors.danger)
        }
    }
    val showLevel = status is KeyboardStatus.Listening
    // Null hides the link. onAction takes no argument, so the receiver must tell from the status
    // whether Cancel or Open was tapped.
    val action = when {
        status is KeyboardStatus.Listening -> "Cancel"
        status == KeyboardStatus.MicPermissionNeeded || status == KeyboardStatus.ModelMissing -> "Open"
        else -> null
    }
    Row(
        modifier = Modifier.fillMaxWidth().height(46.dp).padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .background(colors.function, RoundedCornerShape(50))
                .clickable(enabled = state.chipEnabled, onClick = onChip)
                .padding(horizontal = 9.dp, vertical = 4.dp)
                .semantics {
                    contentDescription = "Dictation mode: ${state.chip}"
                },
        ) {
            Text(
                state.chip,
                color = colors.label,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(annotated, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (showLevel) {
                LinearProgressIndicator(
                    progress = { (status as KeyboardStatus.Listening).level },
                    modifier = Modifier.fillMaxWidth().height(3.dp).padding(top = 2.dp),
                    color = Theme.colors.recording,
                    trackColor = colors.function,
                    drawStopIndicator = {},
                )
            }
        }
        action?.let {
            Text(
                text = it,
                modifier = Modifier.clickable(onClick = onAction).padding(6.dp),
                color = Theme.colors.accent,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun RowScope.Key(
    key: KeyboardKey,
    state: WhistleIme.UiState,
    colors: KeyColors,
    enabled: Boolean,
    onKey: (KeyboardKey) -> Unit,
    onDelete: () -> Unit,
) {
    // Weights are shares of the row's width. For example, a row of Shift (1.4), seven characters
    // (1 each) and Delete (1.4) totals 9.8, so each character key gets 1/9.8 of the width left
    // after spacing.
    val weight = when (key) {
        is KeyboardKey.Character -> 1f
        KeyboardKey.Shift, KeyboardKey.Delete, is KeyboardKey.Page -> 1.4f
        KeyboardKey.Globe, KeyboardKey.Mic -> 1.2f
        KeyboardKey.Space -> 4.6f
        KeyboardKey.Return -> 2f
    }
    val isDictating = state.status.isDictating
    // Shift takes the function color only while shift is OFF. Once shift is on or locked it takes
    // the plain key color, which marks it as active.
    val isFunctionColor = key !is KeyboardKey.Character &&
        key != KeyboardKey.Space &&
        (key != KeyboardKey.Shift || state.shift == ShiftState.OFF)
    val background = when {
        key == KeyboardKey.Mic && isDictating -> Theme.colors.recording
        key == KeyboardKey.Mic -> Theme.colors.accent
        isFunctionColor -> colors.function
        else -> colors.key
    }
    val active = key == KeyboardKey.Mic || key == KeyboardKey.Globe || enabled
    val (label, description) = when (key) {
        is KeyboardKey.Character -> KeyboardLayout.text(key.text, state.shift) to key.text
        KeyboardKey.Shift -> (if (state.shift == ShiftState.LOCKED) "⇪" else "⇧") to
            if (state.shift == ShiftState.LOCKED) "Caps lock" else "Shift"
        KeyboardKey.Delete -> "⌫" to "Delete"
        is KeyboardKey.Page -> key.label to key.label
        KeyboardKey.Globe -> "🌐" to "Next keyboard"
        KeyboardKey.Mic -> (if (isDictating) "■" else "🎤") to
            if (isDictating) "Stop dictation" else "Dictate"
        KeyboardKey.Space -> "space" to "Space"
        KeyboardKey.Return -> {
            // Only a title of exactly "return" becomes the ⏎ glyph; any other title is shown as
            // text.
            val glyph = if (state.returnTitle == "return") "⏎" else state.returnTitle
            glyph to state.returnTitle
        }
    }
    val fontSize = when {
        key.isCharacter -> 22.sp
        key == KeyboardKey.Mic || key == KeyboardKey.Delete || key == KeyboardKey.Shift -> 20.sp
        else -> 15.sp
    }
    // pointerInput restarts only when key or active changes. These wrappers let its running
    // coroutine call the newest callbacks without restarting the gesture detector on every
    // recomposition.
    val currentOnKey by rememberUpdatedState(onKey)
    val currentOnDelete by rememberUpdatedState(onDelete)
    Box(
        modifier = Modifier
            .weight(weight)
            .fillMaxHeight()
            .shadow(elevation = 1.dp, shape = RoundedCornerShape(6.dp))
            .background(background, RoundedCornerShape(6.dp))
            .alpha(if (active) 1f else 0.4f)
            .semantics {
                contentDescription = description
            }
            .pointerInput(key, active) {
                // An inactive key installs no detector, so touches on it do nothing until active
                // changes and the block restarts.
                if (!active) return@pointerInput
                // For example, holding Delete for 600 ms deletes at 0, 450, 520 and 590 ms, four
                // times in all. A quick tap deletes once.
                if (key == KeyboardKey.Delete) detectTapGestures(onPress = {
                    coroutineScope {
                        // Delete once on press, then repeat while held: after 450 ms, then every 70 ms.
                        val repeater = launch {
                            currentOnDelete()
                            delay(450)
                            while (true) {
                                currentOnDelete()
                                delay(70)
                            }
                        }
                        // tryAwaitRelease also returns when the gesture is cancelled, so the
                        // repeater stops either way. coroutineScope then waits for the cancelled
                        // child before onPress finishes.
                        tryAwaitRelease()
                        repeater.cancel()
                    }
                })
                else detectTapGestures(onTap = { currentOnKey(key) })
            },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (key == KeyboardKey.Mic) Color.White else colors.label,
            fontSize = fontSize,
            maxLines = 1,
        )
    }
}
