package com.velleto.whistlekeyboard.core

/** What dictation produces: [SPOKEN] or [TRANSLATED] text. */
enum class DictationMode(val raw: String) {
    SPOKEN("spoken"),
    TRANSLATED("translated");

    companion object {
        /**
         * Null or unrecognised input gives null, and callers pick their own default.
         */
        fun of(raw: String?): DictationMode? = entries.firstOrNull { it.raw == raw }
    }
}
