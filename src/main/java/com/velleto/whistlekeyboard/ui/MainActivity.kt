/*
 * Hosts the app's whole Compose UI. It shows the setup screen until setup is done and the model is
 * installed, then the translator screen, with an optional modal bottom sheet on top. The fields
 * hasMic, setupDone and sheet are Compose state, so writing them recomposes the UI. Mic permission
 * is re-checked and downloads refreshed on every resume. The text-to-speech engine is built by the
 * first speak call and shut down in onDestroy.
 */
package com.velleto.whistlekeyboard.ui

import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.velleto.whistlekeyboard.app.DownloadState
import com.velleto.whistlekeyboard.app.Downloads
import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.DictationLanguage
import java.util.Locale

private const val RECORD_AUDIO = android.Manifest.permission.RECORD_AUDIO

@OptIn(ExperimentalMaterial3Api::class)
class MainActivity : ComponentActivity() {
    /**
     * Stays null until speak builds an engine, and goes back to null after a failed init or
     * onDestroy.
     */
    private var tts: TextToSpeech? = null

    /**
     * Written by the permission launcher result and by onResume, and never by outside callers.
     */
    var hasMic by mutableStateOf(false)
        private set

    /**
     * Seeded from settings in onCreate. The setup callback writes both the setting and this field,
     * so the screen switches without reading settings again.
     */
    var setupDone by mutableStateOf(false)

    /**
     * Null means no sheet is open. Any value opens the matching content, and dismissing sets it
     * back to null.
     */
    var sheet by mutableStateOf<Sheet?>(null)

    /**
     * Registered in a field initializer, so it exists before the activity starts, as the result
     * API requires. A denial sets hasMic to false.
     */
    val micRequest: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> hasMic = granted }

    /**
     * Looked up again on each access rather than cached in the activity.
     */
    val app get() = WhistleApp.from(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setupDone = app.settings.setupDone

        setContent {
            WhistleTheme {
                val downloads by app.downloads.states.collectAsState()
                // The setup screen stays up until setup has been completed and the model download
                // is installed, so a removed model sends the user back to setup.
                val modelReady = downloads[Downloads.MODEL_ID] == DownloadState.Installed

                if (!setupDone || !modelReady) {
                    // The true flag marks first-run setup. Its callback persists completion and
                    // asks for the mic only when it is not already granted.
                    SetupScreen(app, true) {
                        app.settings.setupDone = true
                        setupDone = true
                        if (!hasMic) micRequest.launch(RECORD_AUDIO)
                    }
                } else {
                    TranslatorScreen(
                        app = app,
                        requestMic = { block -> withMic(block) },
                        speak = { text, lang -> speak(text, lang) },
                        openSheet = { sheet = it },
                    )
                }

                sheet?.let { current ->
                    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
                    ModalBottomSheet(
                        onDismissRequest = { sheet = null },
                        sheetState = state,
                        containerColor = Theme.colors.background,
                    ) {
                        when (current) {
                            Sheet.KEYBOARD -> KeyboardSettingsSheet(
                                app,
                                hasMic,
                                { micRequest.launch(RECORD_AUDIO) },
                                { sheet = null },
                            )
                            // Reuses the setup screen with false, and completing it here only
                            // closes the sheet.
                            Sheet.LANGUAGES -> SetupScreen(app, false) { sheet = null }
                            Sheet.CREDITS -> CreditsSheet { sheet = null }
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on each resume because the user can change the permission in system settings
        // while the activity is paused.
        hasMic = ContextCompat.checkSelfPermission(this, RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        app.downloads.refresh()
    }

    override fun onDestroy() {
        tts?.shutdown()
        tts = null
        super.onDestroy()
    }

    /**
     * When permission is missing, block is neither run nor queued. The user has to trigger the
     * action again after granting.
     */
    fun withMic(block: () -> Unit) {
        if (hasMic) block() else micRequest.launch(RECORD_AUDIO)
    }

    fun speak(text: String, language: DictationLanguage) {
        fun play(engine: TextToSpeech) {
            // Set on every call because the language can differ from the previous utterance.
            engine.language = Locale.forLanguageTag(language.raw)
            // QUEUE_FLUSH cuts off anything still being spoken before starting the new text.
            engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "whistle")
        }
        // The first call builds the engine and speaks from its init callback. If init fails, the
        // text is dropped and the next call builds a new engine.
        tts?.let(::play) ?: run {
            // Declared before construction so the init callback can refer to the engine it belongs
            // to.
            var engine: TextToSpeech? = null
            var failed = false
            engine = TextToSpeech(this) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    engine?.let(::play)
                } else {
                    failed = true
                    tts = null
                }
            }
            // Failed is only seen here if the callback already ran. Otherwise the engine is
            // stored, and a later failed init clears tts itself.
            if (!failed) tts = engine
        }
    }
}
