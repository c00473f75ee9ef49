package com.velleto.whistlekeyboard.core

/** The language the user is going to **speak**, or auto-detect. */
enum class DictationLanguage(val raw: String, val displayName: String) {
    /**
     * of() matches on raw, so changing a raw string stops earlier values from resolving.
     */
    AUTO("auto", "Detect automatically"),
    EN("en", "English"),
    DE("de", "German"),
    FR("fr", "French"),
    ES("es", "Spanish"),
    IT("it", "Italian"),
    NL("nl", "Dutch"),
    PL("pl", "Polish"),
    AR("ar", "Arabic");

    /** Language code, or null to detect automatically. */
    val code: String? get() = if (this == AUTO) null else raw

    /** Arabic is not offered for spoken dictation. */
    val isSpoken: Boolean get() = this != AR

    val isRightToLeft: Boolean get() = this == AR

    /** Short form for the chip. */
    val shortLabel: String get() = if (this == AUTO) "AUTO" else raw.uppercase()

    companion object {
        // AUTO stays in this list and only AR is dropped.
        val spoken: List<DictationLanguage> get() = entries.filter { it.isSpoken }
        // Null or unknown input gives null, not AUTO.
        fun of(raw: String?): DictationLanguage? = entries.firstOrNull { it.raw == raw }
    }
}
