/*
 * Renders the setup UI from one snapshot of download states collected from app.downloads, read
 * once at the top and passed down. SetupScreen lays out the speech model as a single row and adds
 * one LanguageRow per catalog entry. LanguageRow folds the states of a language's packs into one
 * action and one progress bar. Buttons only send download, cancel or delete requests to
 * app.downloads. Apart from the scroll position, the screen keeps no state of its own, and
 * SetupRow gives every entry the same shape.
 */
package com.velleto.whistlekeyboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velleto.whistlekeyboard.app.DownloadState
import com.velleto.whistlekeyboard.app.Downloads
import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.ModelStore
import com.velleto.whistlekeyboard.core.TranslationCatalog
import com.velleto.whistlekeyboard.core.TranslationPack

/**
 * Setup screen: the required speech-recognition model and the optional
 * translation languages. Shown full screen with a Continue button, or
 * embedded with a header and a Done button.
 */
@Composable
fun SetupScreen(
    app: WhistleApp,
    fullScreen: Boolean,
    onDone: () -> Unit,
) {
    // Continue stays disabled until the speech model is installed.
    val downloads by app.downloads.states.collectAsState()
    // A key absent from the map reads as Missing.
    val speech = downloads[Downloads.MODEL_ID] ?: DownloadState.Missing

    // Safe-drawing padding is added only in full-screen mode, and before verticalScroll, so the
    // insets sit outside the scrolled content. The embedded layout uses smaller vertical padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Theme.colors.background)
            .then(if (fullScreen) Modifier.safeDrawingPadding() else Modifier)
            .verticalScroll(rememberScrollState())
            .padding(
                horizontal = 20.dp,
                vertical = if (fullScreen) 32.dp else 12.dp,
            ),
    ) {
        // The embedded header carries its own Done button because the Continue button at the
        // bottom exists only in full-screen mode. Both buttons call onDone.
        if (fullScreen) {
            Text("Whistle Keyboard", color = Theme.colors.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.padding(top = 6.dp))
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Languages", color = Theme.colors.text, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                TextButton(onClick = onDone) { Text("Done") }
            }
        }

        Text(
            "Speech recognition and translation run entirely on this phone. " +
                "Download the models once; after that, nothing goes online.",
            color = Theme.colors.muted,
        )

        // Speech recognition — the one required download.
        Panel(Modifier.fillMaxWidth().padding(top = 14.dp), padding = PaddingValues(0.dp)) {
            // The action follows the model's state. Missing and Failed offer a download,
            // Downloading and Installing offer Cancel, and Installed shows a label.
            SetupRow(
                title = "Speech recognition",
                subtitle = "Whistle · ${megabytes(ModelStore.SIZE)} · required",
                action = {
                    when (speech) {
                        is DownloadState.Missing -> SmallProminentButton(
                            "Download · ${megabytes(ModelStore.SIZE)}",
                        ) { app.downloads.downloadModel() }
                        is DownloadState.Downloading, DownloadState.Installing -> OutlinedButton(
                            onClick = { app.downloads.cancel(Downloads.MODEL_ID) },
                        ) { Text("Cancel") }
                        is DownloadState.Installed -> InstalledLabel()
                        is DownloadState.Failed -> SmallProminentButton("Try again") {
                            // A retry calls the same downloadModel as the first attempt.
                            app.downloads.downloadModel()
                        }
                    }
                },
                extra = {
                    if (speech is DownloadState.Downloading) {
                        // A bar appears only while Downloading. Installing shows Cancel but no
                        // progress.
                        LinearProgressIndicator(
                            progress = { speech.fraction.toFloat() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    if (speech is DownloadState.Failed) ErrorText(speech.message)
                },
            )
        }

        Text("Languages", color = Theme.colors.text, fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 24.dp))
        Text(
            "English is built in. Each language adds translation to and from it; " +
                "any two installed languages can be translated between, through English. " +
                "Spanish and Arabic are translation targets only for now, and Polish can be " +
                "dictated but not translated.",
            color = Theme.colors.muted, fontSize = 13.sp,
            modifier = Modifier.padding(top = 4.dp),
        )

        Panel(Modifier.fillMaxWidth().padding(top = 10.dp), padding = PaddingValues(0.dp)) {
            // Each catalog entry destructures into a language and its packs. A divider goes before
            // every row except the first, so dividers fall only between rows.
            TranslationCatalog.languages.forEachIndexed { index, (language, packs) ->
                if (index > 0) HorizontalDivider(
                    color = Theme.colors.line,
                )
                LanguageRow(
                    app = app,
                    states = downloads,
                    language = language,
                    packs = packs,
                )
            }
        }

        if (fullScreen) {
            // Continue depends only on the speech model being Installed. Translation languages are
            // optional and never block it.
            Button(
                onClick = onDone,
                enabled = speech is DownloadState.Installed,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp)
                    .heightIn(min = 48.dp),
            ) { Text("Continue") }
        }
    }
}

@Composable
private fun LanguageRow(
    app: WhistleApp,
    states: Map<String, DownloadState>,
    language: DictationLanguage,
    packs: List<TranslationPack>,
) {
    // Absent keys count as Missing, as for the speech model. The list keeps pack order so that it
    // can be zipped with packs below.
    val packStates = packs.map { states[it.id] ?: DownloadState.Missing }
    // A single pack downloading or installing is enough to make the whole row show Cancel.
    val anyDownloading = packStates.any { it is DownloadState.Downloading || it == DownloadState.Installing }
    // all() is true for an empty list, so a language with no packs would read as installed.
    val allInstalled = packStates.all { it == DownloadState.Installed }
    // If several packs failed, only the first failure's message is shown.
    val failure = packStates.filterIsInstance<DownloadState.Failed>().firstOrNull()

    // Exactly two packs are shown as two-way translation. Any other count is labelled
    // translate-into-only.
    SetupRow(
        title = language.displayName,
        subtitle = "English ⇄ ${language.displayName}".let { relation ->
            if (packs.size == 2) relation else "English → ${language.displayName} · translate into only"
        },
        action = {
            when {
                // Cancel is sent for every pack of the language, whatever that pack's own state
                // is.
                anyDownloading -> OutlinedButton(
                    onClick = { packs.forEach { app.downloads.cancel(it.id) } },
                ) { Text("Cancel") }
                // Remove is offered only when every pack is installed, and it deletes all of them,
                // passing each pack rather than its id.
                allInstalled -> Row(verticalAlignment = Alignment.CenterVertically) {
                    InstalledLabel()
                    TextButton(onClick = {
                        packs.forEach { app.downloads.delete(it) }
                    }) { Text("Remove") }
                }
                else -> {
                    // Only packs not yet Installed are downloaded and counted in the size. For
                    // example, with packs of 40 MB and 30 MB where the first is installed, the
                    // button shows the 30 MB size and fetches only that pack.
                    val missing = packs.filter {
                        (states[it.id] ?: DownloadState.Missing) != DownloadState.Installed
                    }
                    SmallProminentButton(
                        "Download · ${megabytes(missing.sumOf { it.size })}",
                    ) { missing.forEach(app.downloads::download) }
                }
            }
        },
        extra = {
            if (anyDownloading) {
                // Progress across all of the language's packs, weighted by size.
                val total = packs.sumOf { it.size }.toDouble()
                // Example: with packs of 100 and 50 bytes, where the first is installed and the
                // second is downloading at fraction 0.4, done is 100 + 20 = 120 and the bar shows
                // 120 / 150 = 0.8. Installing packs count as complete, while Missing and Failed
                // packs count as 0.
                val done = packs.zip(packStates).sumOf { (pack, state) ->
                    when (state) {
                        is DownloadState.Downloading -> state.fraction * pack.size
                        is DownloadState.Installed, DownloadState.Installing -> pack.size.toDouble()
                        else -> 0.0
                    }
                }
                LinearProgressIndicator(
                    progress = { (done / total).toFloat() },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            failure?.let { ErrorText(it.message) }
        },
    )
}

/**
 * Title and subtitle take the remaining width through weight, and the action sits at the right
 * after an 8 dp gap. The extra slot, used for progress and errors, spans the full width below with
 * 6 dp spacing.
 */
@Composable
private fun SetupRow(
    title: String,
    subtitle: String,
    action: @Composable () -> Unit,
    extra: @Composable () -> Unit,
) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(title, color = Theme.colors.text, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = Theme.colors.muted, fontSize = 13.sp)
            }
            Spacer(Modifier.width(8.dp))
            action()
        }
        extra()
    }
}

/**
 * The installed marker is shared by the speech row and the language rows.
 */
@Composable
private fun InstalledLabel() = Text("✓ Installed", color = Theme.colors.muted, fontSize = 13.sp)

/**
 * Shows a Failed state's message in the danger colour, under the row's action.
 */
@Composable
private fun ErrorText(message: String) = Text(message, color = Theme.colors.danger, fontSize = 13.sp)
