package com.velleto.whistlekeyboard.engine

import com.velleto.whistlekeyboard.core.PackStore
import com.velleto.whistlekeyboard.core.TranslationText
import java.io.File

/**
 * One installed pack, open through the native pipeline. The native library
 * opens the pack's files by path, so installed packs are used in place.
 */
internal class PackTranslator(dir: File, threads: Int) : AutoCloseable {

    /**
     * Valid until close. It must not be passed to the native calls after that.
     */
    private val handle: Long

    init {
        val files = PackStore.files(dir)
        handle = try {
            NativeTranslate.open(
                modelDir = files.model.path,
                sourceSpm = files.sourceSpm.path,
                targetSpm = files.targetSpm.path,
                prefix = files.prefix.orEmpty(),
                threads = threads,
            )
        } catch (e: IllegalStateException) {
            // The native open reports failure as IllegalStateException; it is rethrown with a
            // message the user can read.
            throw TranslationException.Engine(e.message ?: "can't open the pack")
        }
    }

    /**
     * Translate already-sentence-split lines. Sentences are framed as UTF-8
     * lines separated by `\n`; each translated line comes back cleaned.
     */
    fun translate(sentences: List<String>, beamSize: Int): List<String> {
        // Without this, joining an empty list gives "", which splits back into one empty line
        // instead of none.
        if (sentences.isEmpty()) return emptyList()
        // A sentence containing "\n" would become two lines here and break the
        // one-output-per-input count.
        val input = sentences.joinToString("\n").toByteArray(Charsets.UTF_8)
        val output = try {
            String(NativeTranslate.translate(handle, input, beamSize), Charsets.UTF_8)
        } catch (e: IllegalStateException) {
            throw TranslationException.Engine(e.message ?: "unknown error")
        }
        return output.split("\n").map(TranslationText::clean)
    }

    /**
     * Closes the native handle. This object is unusable afterwards.
     */
    override fun close() = NativeTranslate.close(handle)
}
