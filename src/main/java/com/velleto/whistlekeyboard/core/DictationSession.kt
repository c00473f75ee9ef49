package com.velleto.whistlekeyboard.core

import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The dictation engine: audio in, streaming transcription, optional translation.
 *
 * ## The two queues
 *
 * [queue] owns the control state and answers immediately; [transcriptionQueue]
 * runs the decode work. Cross-queue traffic carries the dictation id: work is
 * stamped with the id it was queued for, and background completions re-enter
 * the control queue, which drops anything whose id no longer matches the
 * current state.
 */
class DictationSession(
    private val engine: SpeechStreaming,
    private val maxSeconds: Double = 180.0,
    private val levelIntervalMs: Long = 100,
    private val language: () -> String?,
    private val translate: ((DictationTranscript) -> String?)? = null,
    private val publish: (SessionSnapshot) -> Unit,
) {
    /**
     * Owns snapshot, resampler, capturedSamples and lastLevelPublish; a single thread keeps their
     * updates in submission order.
     */
    private val queue = Executors.newSingleThreadExecutor { Thread(it, "whistle-session") }

    /**
     * Owns current and the StreamingDictation calls, so a slow decode never delays commands or
     * audio intake.
     */
    private val transcriptionQueue = Executors.newSingleThreadExecutor {
        // Decoding runs above normal priority.
        Thread(it, "whistle-transcription").apply { priority = Thread.MAX_PRIORITY - 1 }
    }

    // Only changed on `queue`; `publish` is called from that thread.
    private var snapshot = SessionSnapshot(SessionSnapshot.Phase.ENDED)

    private var lastLevelPublish = 0L // time of the last level publish, for throttling

    /**
     * Blocks until the control queue runs the read, so calling it from that thread (e.g. inside
     * publish) never returns.
     */
    val currentSnapshot: SessionSnapshot
        get() = queue.submit(Callable { snapshot }).get()

    /**
     * Must not be called from either worker thread, which would wait on itself.
     */
    fun waitUntilIdle() {
        queue.submit { }.get()
        transcriptionQueue.submit { }.get()
        // Completions re-enter the control queue after landing on the
        // transcription worker — one more barrier lets their snapshot
        // updates land before this returns.
        queue.submit { }.get()
    }

    // ── Commands (called from anywhere) ───────────────────────────────────

    fun open() = queue.execute {
        // Keeps the id so later dictations keep counting up and stale completions never match.
        update { SessionSnapshot(SessionSnapshot.Phase.READY, dictationId = it.dictationId) }
    }

    fun close(message: String? = null) = queue.execute {
        discardDictation()
        update {
            SessionSnapshot(
                SessionSnapshot.Phase.ENDED,
                dictationId = it.dictationId,
                message = message,
            )
        }
    }

    fun start() = queue.execute {
        val phase = snapshot.phase
        // Ignored while ended or while a dictation is still running.
        if (phase == SessionSnapshot.Phase.ENDED ||
            phase == SessionSnapshot.Phase.LISTENING ||
            phase == SessionSnapshot.Phase.TRANSCRIBING ||
            phase == SessionSnapshot.Phase.TRANSLATING
        ) {
            return@execute
        }
        // Language fixed for the whole dictation.
        val lang = language()
        // A fresh id makes every completion still queued for the previous dictation fail its id
        // check.
        val id = snapshot.dictationId + 1
        capturedSamples = 0
        resampler = null
        update { SessionSnapshot(SessionSnapshot.Phase.LISTENING, dictationId = id, transcript = DictationTranscript(language = lang)) }
        // current is cleared first so a constructor failure leaves no earlier dictation to receive
        // appends.
        transcriptionQueue.execute {
            current = null
            try {
                current = id to StreamingDictation(engine, requestedLanguage = lang)
            } catch (e: Exception) {
                queue.execute { fail(id, e) }
            }
        }
    }

    fun stop() = queue.execute {
        if (snapshot.phase == SessionSnapshot.Phase.LISTENING) finishDictation()
    }

    fun cancel() = queue.execute {
        // Cancel only acts on a dictation in progress; READY, DONE, FAILED and ENDED are left
        // unchanged.
        if (snapshot.phase !in listOf(SessionSnapshot.Phase.LISTENING, SessionSnapshot.Phase.TRANSCRIBING, SessionSnapshot.Phase.TRANSLATING)) return@execute
        discardDictation()
        update { SessionSnapshot(SessionSnapshot.Phase.READY, dictationId = it.dictationId) }
    }

    // ── Input ─────────────────────────────────────────────────────────────

    private var resampler: Resampler? = null
    private var capturedSamples = 0L

    // All mutated on the two owning queues only.
    private var current: Pair<Int, StreamingDictation>? = null

    /** Raw audio at the device sample rate. */
    fun receive(samples: FloatArray, sampleRate: Double) = queue.execute {
        if (snapshot.phase != SessionSnapshot.Phase.LISTENING) return@execute
        val now = System.currentTimeMillis()
        // lastLevelPublish starts at 0, so the first buffer always publishes a level.
        if (now - lastLevelPublish >= levelIntervalMs) {
            lastLevelPublish = now
            update { it.copy(level = Audio.meterLevel(Audio.rms(samples))) }
        }
        // A new resampler whenever the input rate changes.
        val r = resampler?.takeIf { it.inputRate == sampleRate } ?: Resampler(sampleRate).also { resampler = it }
        val resampled = r.process(samples)
        // capturedSamples counts output at 16 000 samples per second: 180 s stops after 2 880 000
        // samples.
        capturedSamples += resampled.size
        // Stamps the append with the dictation it was captured for.
        val dictationId = snapshot.dictationId
        enqueue(dictationId) { it.append(resampled) }
        // Moves the phase to TRANSCRIBING, so later audio is dropped by the check at the top.
        if (capturedSamples >= maxSeconds * Audio.TARGET_RATE) finishDictation()
    }

    /** A capture error mid-stream — fails the current dictation. */
    fun fail(message: String) = queue.execute {
        fail(snapshot.dictationId, Exception(message))
    }

    fun shutdown() {
        queue.shutdown()
        transcriptionQueue.shutdown()
    }

    // ── Engine ────────────────────────────────────────────────────────────

    private fun update(change: (SessionSnapshot) -> SessionSnapshot) {
        val next = change(snapshot)
        snapshot = next
        publish(next)
    }

    /** Run [work] on the transcription worker for the current dictation only.
     * The id is checked when the work runs, so work queued for an earlier
     * dictation is skipped. */
    private fun enqueue(id: Int, work: (StreamingDictation) -> DictationTranscript?) {
        transcriptionQueue.execute {
            // Skips when there is no dictation or it belongs to another id.
            val (cid, dictation) = current ?: return@execute
            if (cid != id) return@execute
            try {
                val transcript = work(dictation) ?: return@execute
                queue.execute {
                    // Partial results only apply while listening; after stop the final transcript
                    // replaces them.
                    if (snapshot.dictationId == id && snapshot.phase == SessionSnapshot.Phase.LISTENING) {
                        update { it.copy(transcript = transcript) }
                    }
                }
            } catch (e: Exception) {
                // Clearing current makes the remaining appends for this id skip.
                current = null
                queue.execute { fail(id, e) }
            }
        }
    }

    private fun finishDictation() {
        val id = snapshot.dictationId
        // The resampler lives on the control queue, so its tail is flushed here and handed over
        // with the task.
        val flush = (resampler?.flush() ?: FloatArray(0)).also { resampler = null }
        update { it.copy(phase = SessionSnapshot.Phase.TRANSCRIBING, level = 0f) }
        transcriptionQueue.execute {
            val pair = current
            // No matching dictation (creation failed or it was discarded) ends as FAILED if still
            // transcribing.
            if (pair == null || pair.first != id) {
                queue.execute { finishEmpty(id) }
                return@execute
            }
            // Cleared before finish so a cancel or a late append finds nothing for this id.
            current = null
            try {
                val dictation = pair.second
                if (flush.isNotEmpty()) dictation.append(flush)
                val transcript = dictation.finish()
                var translation: String? = null
                var message: String? = null
                if (translate != null && transcript.committed.isNotEmpty()) {
                    // Queued before the final update, so the single-thread queue applies
                    // TRANSLATING first.
                    queue.execute {
                        if (snapshot.dictationId == id && snapshot.phase == SessionSnapshot.Phase.TRANSCRIBING) {
                            update { it.copy(phase = SessionSnapshot.Phase.TRANSLATING, transcript = transcript) }
                        }
                    }
                    try {
                        // translate runs on the transcription worker and holds it until it
                        // returns; its failure only adds a message.
                        translation = translate(transcript)
                    } catch (e: Exception) {
                        message = "Not translated: ${e.message ?: e.toString()}"
                    }
                }
                queue.execute {
                    // TRANSCRIBING is still current when no translation was attempted; cancel or
                    // close moved the phase, dropping the result.
                    if (snapshot.dictationId == id && (snapshot.phase == SessionSnapshot.Phase.TRANSCRIBING || snapshot.phase == SessionSnapshot.Phase.TRANSLATING)) {
                        update {
                            if (transcript.committed.isEmpty()) {
                                SessionSnapshot(SessionSnapshot.Phase.FAILED, dictationId = id, message = DIDNT_CATCH)
                            } else {
                                SessionSnapshot(SessionSnapshot.Phase.DONE, dictationId = id, transcript = transcript, message = message, translation = translation)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                queue.execute { fail(id, e) }
            }
        }
    }

    private fun finishEmpty(id: Int) {
        if (snapshot.dictationId == id && snapshot.phase == SessionSnapshot.Phase.TRANSCRIBING) {
            update { SessionSnapshot(SessionSnapshot.Phase.FAILED, dictationId = id, message = DIDNT_CATCH) }
        }
    }

    private fun fail(id: Int, error: Exception) {
        // Errors for an older id or an already-settled phase are ignored.
        if (snapshot.dictationId == id && (snapshot.phase == SessionSnapshot.Phase.LISTENING || snapshot.phase == SessionSnapshot.Phase.TRANSCRIBING)) {
            discardDictation()
            update { SessionSnapshot(SessionSnapshot.Phase.FAILED, dictationId = id, message = error.message ?: error.toString()) }
        }
    }

    private fun discardDictation() {
        // Read on the control queue so only this dictation is cancelled.
        val id = snapshot.dictationId
        // Safe on the transcription worker: a queued error completion that
        // lands after this is dropped by the checks in fail().
        transcriptionQueue.execute {
            val (cid, dictation) = current ?: return@execute
            if (cid != id) return@execute
            dictation.cancel()
            current = null
        }
        resampler = null
    }

    companion object {
        const val DIDNT_CATCH = "Didn't catch that."
    }
}
