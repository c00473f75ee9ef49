package com.velleto.whistlekeyboard.engine

import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.StreamUpdate
import com.velleto.whistlekeyboard.core.WhistleException
import java.io.File

/**
 * The speech engine: the model loaded once through [NativeNeedle], and its streaming path.
 * Results come back as [StreamUpdate]s and failures as [WhistleException]s.
 */
object WhistleEngine {

    @Volatile
    var isLoaded = false
        private set

    /** Open the model file; the engine keeps it for the life of the process. */
    fun load(model: File) {
        native { NativeNeedle.load(model.path) }
        isLoaded = true
    }

    /** Decode one window of 16 kHz mono [pcm]; a null [language] asks the engine to detect it. */
    fun streamProcess(pcm: FloatArray, language: String?): StreamUpdate {
        if (!isLoaded) throw WhistleException.NotLoaded()
        if (language != null && DictationLanguage.of(language)?.isSpoken != true) {
            throw WhistleException.UnsupportedLanguage(language)
        }
        return native { StreamUpdate.parse(String(NativeNeedle.streamProcess(pcm, language.orEmpty()), Charsets.UTF_8)) }
    }

    /** End the stream and return what it still held. */
    fun streamStop(): StreamUpdate {
        if (!isLoaded) throw WhistleException.NotLoaded()
        return native { StreamUpdate.parse(String(NativeNeedle.streamStop(), Charsets.UTF_8)) }
    }

    /** The native side reports failure as IllegalStateException. */
    private inline fun <T> native(call: () -> T): T = try {
        call()
    } catch (e: IllegalStateException) {
        throw WhistleException.Engine(e.message ?: "unknown error")
    }
}
