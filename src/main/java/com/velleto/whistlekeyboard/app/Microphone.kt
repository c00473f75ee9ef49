package com.velleto.whistlekeyboard.app

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/**
 * Captures 16 kHz mono float PCM on its own thread.
 */
class Microphone(
    /** Called on the capture thread. */
    private val onAudio: (FloatArray, Double) -> Unit,
    private val onError: (String) -> Unit,
) {
    /**
     * Written by stop() and requestStop() from other threads and read by the capture loop.
     */
    @Volatile
    private var running = false

    private var thread: Thread? = null

    val isRunning: Boolean
        get() = running

    @Synchronized
    fun start() {
        if (running) return
        // A thread ended by requestStop() may still be reading; it exits before the new one starts.
        thread?.join(1000)
        running = true
        thread = Thread(::record, "whistle-mic").apply { priority = Thread.MAX_PRIORITY }.also {
            it.start()
        }
    }

    /**
     * Asks the recording loop to finish without waiting for it. Safe to call
     * from the capture thread.
     */
    fun requestStop() {
        running = false
    }

    /** Stops and waits up to a second for the capture thread, unless called from it. */
    fun stop() {
        running = false
        // The thread is swapped under the same lock as start(), so a later start() creates a new
        // thread. Joining from the capture thread would wait on itself, so it is skipped.
        val capturing = synchronized(this) { thread.also { thread = null } }
        if (capturing != null && capturing !== Thread.currentThread()) capturing.join(1000)
    }

    private fun record() {
        val minBytes = AudioRecord.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_FLOAT,
        )
        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
                maxOf(minBytes, FRAMES * Float.SIZE_BYTES * 4),
            )
        } catch (error: Exception) {
            running = false
            onError("Can't open the microphone: ${error.message}")
            return
        }
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            running = false
            onError("Can't open the microphone.")
            return
        }
        try {
            record.startRecording()
            // The rate the recorder actually uses is passed on, not the requested 16,000.
            val recordedRate = record.sampleRate.toDouble()
            val buffer = FloatArray(FRAMES)
            while (running) {
                val frames = record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)
                when {
                    frames < 0 -> {
                        onError("The microphone stopped (error $frames).")
                        break
                    }
                    // Copied because the buffer is reused by the next read.
                    frames > 0 -> onAudio(buffer.copyOf(frames), recordedRate)
                }
            }
        } finally {
            // Cleared on every exit, including an error, so isRunning turns false and start() can
            // run again.
            running = false
            runCatching { record.stop() }
            record.release()
        }
    }

    private companion object {
        const val SAMPLE_RATE = 16_000

        /** ~0.1 s per callback at 16 kHz. */
        const val FRAMES = 1_600
    }
}
