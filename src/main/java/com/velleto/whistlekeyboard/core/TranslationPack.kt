package com.velleto.whistlekeyboard.core

/**
 * One translation artifact — one direction of one language pair, downloaded as a checksummed
 * `.argosmodel` archive. [from]/[to] are [DictationLanguage] raw codes.
 */
data class TranslationPack(
    val from: String,
    val to: String,
    val url: String,
    val size: Long,
    val sha256: String
) {
    val id get() = "${from}_$to"
    /**
     * Either side falls back to its raw code when DictationLanguage.of returns null.
     */
    val title get() = "${DictationLanguage.of(from)?.displayName ?: from} " +
        "→ ${DictationLanguage.of(to)?.displayName ?: to}"
}
