package com.velleto.whistlekeyboard.core

/**
 * Optional streaming capability of a speech engine.
 */
interface SpeechStreaming {
    fun streamProcess(pcm: FloatArray, language: String?): StreamUpdate
    /**
     * Returns a final StreamUpdate and takes no further audio.
     */
    fun streamStop(): StreamUpdate
}
