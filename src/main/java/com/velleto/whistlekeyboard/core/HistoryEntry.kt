package com.velleto.whistlekeyboard.core

/**
 * One published translation, as stored in the history. Records the *pair* and *both* texts
 * (not just what was typed).
 */
data class HistoryEntry(
    /** Assigned at record time, one more than the largest id already stored. */
    val id: Long,
    /** When the publish happened (ISO-8601, truncated to whole seconds). */
    val at: String,
    val from: String,
    val to: String,
    val source: String,
    val translation: String,
) {
    /** Case-insensitive substring match over both texts; a blank query matches everything. */
    fun matches(query: String): Boolean {
        // Only the query is trimmed. Stored texts were trimmed when recorded, and the language
        // pair isn't searched.
        val needle = query.trim()
        return needle.isEmpty() ||
            source.contains(needle, ignoreCase = true) ||
            translation.contains(needle, ignoreCase = true)
    }
}
