package com.velleto.whistlekeyboard.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velleto.whistlekeyboard.core.SessionSnapshot
import com.velleto.whistlekeyboard.core.SessionSnapshot.Phase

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
    val listening = snapshot.phase === Phase.LISTENING
    // Both the transcribing and translating phases count as busy and block a new start.
    val busy = snapshot.phase === Phase.TRANSCRIBING || snapshot.phase === Phase.TRANSLATING
    val haptics = LocalHapticFeedback.current
    // Haptic cues when recording starts and stops.
    var wasListening by remember { mutableStateOf(false) }
    // Keying on listening runs this effect once per change of that flag, not on every
    // recomposition.
    LaunchedEffect(listening) {
        if (listening) {
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        } else if (wasListening) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        wasListening = listening
    }
    val label = when (snapshot.phase) {
        Phase.LISTENING -> if (holdToTalk) "Listening…" else "Tap to stop"
        Phase.TRANSCRIBING -> "Transcribing…"
        Phase.TRANSLATING -> "Translating…"
        else -> if (holdToTalk) "Hold to talk" else "Tap to talk"
    }
    var menuOpen by remember { mutableStateOf(false) }

    val pulse = rememberInfiniteTransition(label = "pulse")
    // Alpha goes from 1 to 0.3 over 600 ms and back, so one full pulse takes 1.2 s.
    val dotAlpha = pulse.animateFloat(
        initialValue = 1f,
        targetValue = 0.3f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "dot",
    )

    fun toggleTap() {
        // While listening a tap always stops. Otherwise it starts only when nothing is
        // transcribing or translating, so a tap during those phases does nothing.
        if (listening) onStop() else if (!busy) onStart()
    }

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
                        // Returning true reports the click as handled. Accessibility clicks always
                        // use the tap toggle, even in hold mode, because a held press cannot be
                        // expressed here.
                        onClick { toggleTap(); true }
                    }
                    .pointerInput(holdToTalk, busy, listening, enabled) {
                        if (holdToTalk) {
                            detectTapGestures(
                                onPress = {
                                    if (busy || !enabled) return@detectTapGestures
                                    onStart()
                                    try {
                                        awaitRelease()
                                    } finally {
                                        // The finally block calls onStop whether the press ends by
                                        // release or is cancelled, so a started recording is
                                        // always paired with a stop.
                                        onStop()
                                    }
                                },
                            )
                        } else {
                            detectTapGestures(onTap = { toggleTap() })
                        }
                    },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
            ) {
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
