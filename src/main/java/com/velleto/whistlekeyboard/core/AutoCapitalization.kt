package com.velleto.whistlekeyboard.core

/** Whether the next character typed after [before] should be upper case. */
object AutoCapitalization {
    fun shouldCapitalize(before: String?, mode: CapitalizationMode): Boolean = when (mode) {
        CapitalizationMode.NONE -> false
        CapitalizationMode.ALL_CHARACTERS -> true
        // Both null and empty text capitalize, because lastOrNull yields null.
        CapitalizationMode.WORDS -> before?.lastOrNull()?.isWhitespace() ?: true
        CapitalizationMode.SENTENCES -> sentences(before)
    }

    /**
     * A sentence starts at the beginning of the text, after a newline, or after
     * spaces/tabs that follow terminal punctuation (closing quotes and brackets
     * in between are skipped).
     */
    private fun sentences(before: String?): Boolean {
        if (before.isNullOrEmpty()) return true
        if (before.last() == '\n') return true
        val trimmed = before.trimEnd(' ', '\t')
        // Without trailing space or tab the answer is false, so "Hi." only capitalizes once a
        // space is typed.
        if (trimmed.length == before.length) return false
        // For example, `He said "Stop." ` finds '.' behind the closing quote.
        val last = trimmed.reversed().firstOrNull { it !in "\"')]}\u201d\u2019" }
        // Text made only of closers and spaces leaves last null and capitalizes.
        if (last != null && last !in ".!?\u00a1\u00bf\u2026" && last != '\n') return false
        return true
    }
}
