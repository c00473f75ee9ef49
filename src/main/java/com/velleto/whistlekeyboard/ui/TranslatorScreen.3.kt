package com.velleto.whistlekeyboard.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

/** The source half: the source language, a copy action, and the transcript. */
@Composable
private fun SourcePanel(model: TranslatorModel, holdToTalk: Boolean, modifier: Modifier) {
    val clipboard = LocalClipboardManager.current
    val transcript = model.transcript

    Panel(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Without a chosen or detected source language, prompt for detection instead.
            LangTag(model.sourceLanguage?.displayName ?: "Detect language")
            Spacer(Modifier.weight(1f))
            // Copy takes only the committed text, so text still being recognised is never copied,
            // and the button stays disabled while only pending text exists.
            GhostButton(
                "Copy",
                enabled = transcript.committed.isNotEmpty(),
                onClick = { clipboard.setText(AnnotatedString(transcript.committed)) },
            )
        }

        // Height is fixed before scrolling is applied, so the column fills the panel and a long
        // transcript scrolls inside it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
        ) {
            // The placeholder shows only when both parts are empty; pending text alone is enough
            // to show the transcript.
            if (transcript.committed.isEmpty() && transcript.pending.isEmpty()) {
                // The hint matches the input mode: hold versus tap.
                Text(
                    if (holdToTalk) "Hold the button and speak. What you say appears here."
                    else "Tap the button and speak. What you say appears here.",
                    color = Theme.colors.placeholder,
                    fontSize = 15.sp,
                )
            } else {
                val muted = Theme.colors.muted
                SelectionContainer {
                    Text(
                        text = buildAnnotatedString {
                            // Committed text comes first, so the muted pending text always trails
                            // it.
                            append(transcript.committed)
                            // Text still being recognised is shown muted.
                            withStyle(SpanStyle(color = muted)) {
                                append(transcript.pending)
                            }
                        },
                        color = Theme.colors.textSecondary,
                        fontSize = 16.sp,
                        lineHeight = 28.sp,
                    )
                }
            }
        }
    }
}
