package com.velleto.whistlekeyboard.core

/**
 * Streams one dictation. [append] buffers 16 kHz mono samples and, once a chunk is ready, decodes it
 * through the engine's streaming path; [finish] flushes the remaining tail and stops the engine stream.
 */
class StreamingDictation(
    private val engine: SpeechStreaming,
    private val requestedLanguage: String?,
    chunkSeconds: Double = 1.0
) {
    var transcript: DictationTranscript =
        DictationTranscript(language = requestedLanguage)
        private set
    var isFinished = false
        private set
    private var chunk = FloatBuffer()
    /**
     * At 16 kHz the default 1.0 s chunk is 16000 samples; 0.5 s would give 8000.
     */
    private val chunkSamples = (chunkSeconds * Audio.TARGET_RATE).toInt()
    /**
     * Prefers the transcript's language and falls back to the requested one while that is null.
     */
    private val languageForPass get() = transcript.language ?: requestedLanguage

    init {
        runCatching { engine.streamStop() } // drop any stale engine session
    }

    /** Buffers samples; returns the updated transcript once a full chunk was decoded, else null. */
    fun append(samples: FloatArray): DictationTranscript? {
        check(!isFinished) { "append after finish" }
        chunk.append(samples)
        if (chunk.size < chunkSamples) return null
        val ready = chunk.toArray()
        // The whole buffer was taken, so a pass can exceed chunkSamples when a large append
        // overshoots.
        chunk = FloatBuffer()
        transcript = transcript.applying(engine.streamProcess(ready, languageForPass))
        return transcript
    }

    /** Decodes the remaining tail and stops the engine stream. */
    fun finish(): DictationTranscript {
        // A repeated call returns the same transcript and does not touch the engine again.
        if (isFinished) return transcript
        isFinished = true
        // Only decode a tail longer than a tenth of a chunk.
        if (chunk.size > chunkSamples / 10)
            transcript = transcript.applying(engine.streamProcess(chunk.toArray(), languageForPass))
        chunk = FloatBuffer()
        transcript = transcript.applying(engine.streamStop())
        // The session is over, so nothing is pending any more.
        transcript = transcript.copy(pending = "")
        return transcript
    }

    /** Marks the dictation finished, drops buffered audio and stops the engine. */
    fun cancel() {
        isFinished = true
        chunk = FloatBuffer()
        runCatching { engine.streamStop() }
    }
}
