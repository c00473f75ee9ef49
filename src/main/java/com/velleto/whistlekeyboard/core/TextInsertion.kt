package com.velleto.whistlekeyboard.core

/**
 * Smart spacing for dictated insertions: [text] whitespace-trims it, then prepends one space when the
 * text before the cursor does not end in whitespace or an opening character — so after "Hello" the next
 * dictation yields " world", unless the dictation starts with attaching punctuation.
 */
object TextInsertion {
    // Characters after which no space is inserted.
    private const val OPENING_BRACES = "([{\"'“‘/-"

    // Punctuation that attaches to the preceding text without a space.
    private const val TERMINAL_MARKS = ",.;:!?)]}…"

    fun text(dictated: String, before: String?): String {
        var text = dictated.trim()
        // Null or empty text before the cursor means no leading space is added.
        val last = before?.lastOrNull() ?: return text
        // Nothing is left after trimming, so no lone space is returned.
        if (text.isEmpty()) return text

        // Do not fuse new words to the preceding text, but keep punctuation attached.
        val beforeEndsChunk = last.isWhitespace() || last in OPENING_BRACES
        // After "Hello", "world" becomes " world" but ", then" stays attached; after "(" nothing
        // is added.
        if (!beforeEndsChunk && text.first() !in TERMINAL_MARKS) text = " $text"
        return text
    }
}
