package com.velleto.whistlekeyboard.core

/**
 * Everything the keyboard needs to render, as one value.
 *
 * It is computed from the service's snapshot by [derive].
 */
sealed interface KeyboardStatus {

    /** True while dictation, transcription or translation is in progress. */
    val isBusy: Boolean get() = this is Listening || this is Transcribing || this is Translating

    /** True only while listening. */
    val isDictating: Boolean get() = this is Listening

    /** The model is not installed. */
    data object ModelMissing : KeyboardStatus

    /** The model is on disk and dictation can begin. */
    data object Ready : KeyboardStatus

    /** The microphone permission has not been granted. */
    data object MicPermissionNeeded : KeyboardStatus

    /** Dictating. [committed] is the settled text; [pending] is the
     *  still-moving tail. [level] is the current input level. */
    data class Listening(val committed: String, val pending: String, val level: Float) : KeyboardStatus

    /** The model is transcribing what was said. */
    data class Transcribing(val committed: String) : KeyboardStatus

    /** The dictation is being translated. */
    data class Translating(val committed: String) : KeyboardStatus

    /**
     * A dictation just finished. [id] identifies the dictation, [text] is the
     * final text, [note] is an optional message.
     */
    data class Finished(val id: Int, val text: String, val note: String?) : KeyboardStatus

    /**
     * A failed session; [message] is always non-null.
     */
    data class Error(val message: String) : KeyboardStatus

    companion object {

        /** Maps permission, model state and the session snapshot to a status. */
        fun derive(
            hasMicPermission: Boolean,
            modelInstalled: Boolean,
            snapshot: SessionSnapshot,
        ): KeyboardStatus {
            // Permission is checked first, so it wins even when the model is also missing.
            if (!hasMicPermission) return MicPermissionNeeded
            if (!modelInstalled) return ModelMissing
            return when (snapshot.phase) {
                // An ended session shows the same idle state as a fresh one.
                SessionSnapshot.Phase.READY, SessionSnapshot.Phase.ENDED -> Ready
                SessionSnapshot.Phase.LISTENING ->
                    Listening(snapshot.transcript.committed, snapshot.transcript.pending, snapshot.level)
                SessionSnapshot.Phase.TRANSCRIBING ->
                    Transcribing(snapshot.transcript.committed)
                SessionSnapshot.Phase.TRANSLATING ->
                    Translating(snapshot.transcript.committed)
                // The dictation id lets the same final text from two dictations be told apart.
                SessionSnapshot.Phase.DONE -> Finished(snapshot.dictationId, snapshot.finalText, snapshot.message)
                // A failure with no message still gets readable text.
                SessionSnapshot.Phase.FAILED -> Error(snapshot.message ?: "Something went wrong.")
            }
        }
    }
}
