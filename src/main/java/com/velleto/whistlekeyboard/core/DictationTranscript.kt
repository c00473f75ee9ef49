package com.velleto.whistlekeyboard.core

/** Committed text plus a pending tail that may still change. */
data class DictationTranscript(
    val committed: String = "",
    val pending: String = "",
    val language: String? = null,
) {
    /** Appends the update's text to [committed] and replaces [pending]. */
    fun applying(update: StreamUpdate): DictationTranscript {
        // Whitespace-only updates leave committed unchanged. Example: "hello" plus " world " gives
        // "hello world".
        val text = update.text.trim()
        val joined = when {
            text.isEmpty() -> committed
            committed.isNotEmpty() -> "$committed $text"
            else -> text
        }
        // The first non-empty language is kept.
        return DictationTranscript(
            committed = joined,
            pending = update.pending.trim(),
            language = language ?: update.language.takeIf { it.isNotEmpty() },
        )
    }
}
