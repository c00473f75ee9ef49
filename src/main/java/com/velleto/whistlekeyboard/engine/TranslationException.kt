package com.velleto.whistlekeyboard.engine

import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.TranslationPack

/**
 * Errors from the translation engine. The messages are shown to the user.
 */
sealed class TranslationException(message: String) : Exception(message) {

    /** The hop's direction has no shipped pack. */
    class Unsupported(from: String, to: String) : TranslationException(
        "Translating from ${DictationLanguage.of(from)?.displayName ?: from} to " +
            "${DictationLanguage.of(to)?.displayName ?: to} isn't available.",
    )

    /** A pack of the plan isn't downloaded. */
    class PackMissing(pack: TranslationPack) :
        TranslationException("Download the ${pack.title} language pack in the app.")

    /** The engine reported a failure. */
    class Engine(detail: String) : TranslationException("Translation failed: $detail")
}
