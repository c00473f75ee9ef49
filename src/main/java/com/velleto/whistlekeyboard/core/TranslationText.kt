package com.velleto.whistlekeyboard.core

/**
 * Pure text shaping for the translator. The SentencePiece word-boundary marker U+2581 (`▁`) stands for
 * a space. [clean] converts the marker to a space and collapses whitespace runs; [sentences] segments
 * text on `.!?` / ellipsis terminators, keeping each terminator on its sentence.
 */
object TranslationText {
    private val whitespace = Regex("\\s+")

    /**
     * Replace the SentencePiece marker (U+2581) with a normal space, trim the ends, then collapse every
     * whitespace run — including newlines — to a single space.
     */
    fun clean(text: String): String =
        text.replace("▁", " ").trim()
            .split(whitespace)
            .filter { it.isNotEmpty() }
            .joinToString(" ")

    /**
     * Split text into sentences at terminators (`.` `!` `?` `…`). A terminator ends a sentence only when
     * followed by whitespace, so a decimal point (`3.14`) or an acronym (`U.S.A.`) does not split.
     * Newlines become spaces, each piece is trimmed, and empty pieces are dropped.
     */
    fun sentences(text: String): List<String> {
        val terminators = ".!?…"
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        for (i in text.indices) {
            val c = text[i]
            // Line breaks are copied as spaces, so one sentence may span several lines.
            cur.append(if (c == '\n' || c == '\r') ' ' else c)
            if (c in terminators) {
                val next = i + 1
                // "Hi. Pi is 3.14!" gives "Hi." and "Pi is 3.14!"; in "?!" or "..." only the last
                // mark splits.
                if (next < text.length && text[next].isWhitespace()) {
                    out.add(cur.toString())
                    cur.clear()
                }
            }
        }
        // Keeps the trailing piece, including one ending in a terminator at the very end of the
        // text.
        out.add(cur.toString())
        return out.map { it.trim() }.filter { it.isNotEmpty() }
    }

}
