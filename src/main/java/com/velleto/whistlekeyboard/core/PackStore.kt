package com.velleto.whistlekeyboard.core

import java.io.File
import org.json.JSONObject

/**
 * The single derivation of a pack's on-disk layout under [directory].
 */
class PackStore(val directory: File) {

    /** The directory holding the files of [pack]. */
    fun directory(pack: TranslationPack): File = File(directory, pack.id)

    /** A pack counts as installed once its model/model.bin file exists. */
    fun isInstalled(pack: TranslationPack): Boolean =
        File(directory(pack), "model/model.bin").isFile

    /**
     * True only when every pack on the route is installed; a pair with no route (null) gives
     * false.
     */
    fun canTranslate(from: String, to: String): Boolean =
        TranslationCatalog.packsNeeded(from, to)?.all { isInstalled(it) } == true

    /**
     * Removes the whole pack directory, so isInstalled turns false afterwards.
     */
    fun delete(pack: TranslationPack) {
        directory(pack).deleteRecursively()
    }

    /** One direction's translation inputs, resolved from a pack dir. Newer packs
     *  have source.spm/target.spm; older ones share one sentencepiece.model for
     *  both sides. [prefix] is metadata.json's source_prefix, if any. */
    data class Files(val model: File, val sourceSpm: File, val targetSpm: File, val prefix: String?)

    companion object {
        fun files(dir: File): Files {
            val sourceSpm = File(dir, "source.spm")
            val legacy = File(dir, "sentencepiece.model")
            val hasSourceSpm = sourceSpm.exists()
            // Missing or malformed metadata means no prefix.
            val prefix = runCatching {
                JSONObject(File(dir, "metadata.json").readText())
                    .let { if (it.has("source_prefix") && !it.isNull("source_prefix")) it.getString("source_prefix") else null }
            }.getOrNull()
            // If source.spm exists, target.spm is assumed to exist too; otherwise the legacy
            // sentencepiece.model serves both sides.
            val spm = if (hasSourceSpm) sourceSpm else legacy
            return Files(File(dir, "model"), spm, if (hasSourceSpm) File(dir, "target.spm") else legacy, prefix)
        }
    }
}
