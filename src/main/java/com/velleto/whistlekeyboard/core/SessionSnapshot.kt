/*
 * Snapshot of one dictation session's phase, transcript, level and messages; the defaults describe
 * an ended, empty session.
 */
package com.velleto.whistlekeyboard.core

data class SessionSnapshot(
    val phase: Phase = Phase.ENDED,
    val dictationId: Int = 0,
    val transcript: DictationTranscript = DictationTranscript(),
    val level: Float = 0f,
    val message: String? = null,
    val translation: String? = null,
) {
    enum class Phase { READY, LISTENING, TRANSCRIBING, TRANSLATING, DONE, FAILED, ENDED }

    /**
     * A non-null translation wins over the committed transcript.
     */
    val finalText: String
        get() = translation ?: transcript.committed
}
