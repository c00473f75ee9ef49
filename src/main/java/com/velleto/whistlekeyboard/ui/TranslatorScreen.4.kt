package com.velleto.whistlekeyboard.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.unit.sp
import com.velleto.whistlekeyboard.app.DownloadState
import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.DictationLanguage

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
            // The weighted spacer pushes Speak and Copy to the end of the row.
            Spacer(Modifier.weight(1f))
            // Both buttons are enabled only while translatedText is non-null, and each click reads
            // it again with ?.let, so a click that lands after the text is cleared does nothing.
            GhostButton("Speak", enabled = model.translatedText != null,
                onClick = { model.translatedText?.let { speak(it, model.to) } })
            GhostButton("Copy", enabled = model.translatedText != null,
                onClick = { model.translatedText?.let { clipboard.setText(AnnotatedString(it)) } })
        }
        MissingBanner(app, model, states)
        // Long output scrolls inside the panel, below the header row and banner.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Binding t lets the Text and Failed branches read their own fields. Only a finished
            // translation sits in a SelectionContainer, so only that output can be selected.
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
