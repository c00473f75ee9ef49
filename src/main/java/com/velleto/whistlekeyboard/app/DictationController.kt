package com.velleto.whistlekeyboard.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.DictationSession
import com.velleto.whistlekeyboard.core.DictationTranscript
import com.velleto.whistlekeyboard.core.ModelStore
import com.velleto.whistlekeyboard.core.SessionSnapshot
import com.velleto.whistlekeyboard.core.Settings
import com.velleto.whistlekeyboard.core.SpeechStreaming
import com.velleto.whistlekeyboard.core.StreamUpdate
import com.velleto.whistlekeyboard.engine.Translators
import com.velleto.whistlekeyboard.engine.WhistleEngine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives one dictation session: the microphone, the speech engine and an
 * optional translation of what was said.
 */
class DictationController(
    private val context: Context,
    private val settings: Settings,
    private val models: ModelStore,
    private val translators: Translators,
) {
    private val _snapshot = MutableStateFlow(SessionSnapshot(SessionSnapshot.Phase.READY))
    val snapshot: StateFlow<SessionSnapshot> = _snapshot.asStateFlow()

    /**
     * Written by start() and read inside the session's translate callback; volatile so the new
     * target is seen whichever thread runs that callback.
     */
    @Volatile
    private var translateTo: DictationLanguage? = null

    private val engine = object : SpeechStreaming {
        override fun streamProcess(pcm: FloatArray, language: String?): StreamUpdate {
            ensureLoaded()
            return WhistleEngine.streamProcess(pcm, language)
        }

        override fun streamStop(): StreamUpdate {
            ensureLoaded()
            return WhistleEngine.streamStop()
        }

        /** Loads the model the first time the engine is used. */
        private fun ensureLoaded() {
            // The model is loaded on first use rather than at construction, so a controller can
            // exist before the model is downloaded.
            if (!WhistleEngine.isLoaded) WhistleEngine.load(models.modelFile)
        }
    }

    /**
     * These callbacks read session only when they run, and they run only after start(), by which
     * point session is initialized.
     */
    private val microphone: Microphone = Microphone(
        onAudio = { samples, sampleRate -> session.receive(samples, sampleRate) },
        onError = { message -> session.fail(message) },
    )

    private val session = DictationSession(
        engine = engine,
        language = { settings.language.code },
        translate = { transcript ->
            translateTo?.let { target ->
                val source = transcript.language ?: settings.language.code ?: "en"
                // No translation is made when the spoken language already matches the target; the
                // source falls back to the settings language, then "en".
                if (source != target.raw) translators.translate(transcript.committed, source, target.raw) else null
            }
        },
        publish = { next ->
            // The mic stops as soon as the session is no longer listening.
            if (next.phase != SessionSnapshot.Phase.LISTENING) microphone.requestStop()
            _snapshot.value = next
        },
    ).also {
        it.open()
        // The opening snapshot is published before start() can run, or its stop request would
        // end the first dictation's microphone as soon as it started.
        it.waitUntilIdle()
    }

    val hasMicPermission: Boolean
        get() = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED

    val isDictating: Boolean
        get() = _snapshot.value.phase == SessionSnapshot.Phase.LISTENING

    /**
     * Start a dictation. Returns false when there is nothing to dictate with —
     * no microphone permission, or no model downloaded — or when a dictation
     * is already in progress.
     */
    fun start(translateInto: DictationLanguage? = null): Boolean {
        if (!hasMicPermission || !models.isInstalled) return false
        // Only the busy phases refuse; READY and any other phase may begin a new dictation.
        when (_snapshot.value.phase) {
            SessionSnapshot.Phase.LISTENING,
            SessionSnapshot.Phase.TRANSCRIBING,
            SessionSnapshot.Phase.TRANSLATING,
            -> return false
            else -> Unit
        }
        // Set before the session starts so its first translation sees this target, or null for
        // none.
        translateTo = translateInto
        // The session starts before the microphone so the first audio reaches a started session.
        session.start()
        microphone.start()
        return true
    }

    fun stop() {
        // The microphone stops first, waiting up to a second, so no audio arrives after the
        // session has stopped.
        microphone.stop()
        session.stop()
    }

    fun cancel() {
        microphone.stop()
        session.cancel()
    }
}
