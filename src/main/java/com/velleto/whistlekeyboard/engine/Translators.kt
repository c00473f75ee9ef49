package com.velleto.whistlekeyboard.engine

import com.velleto.whistlekeyboard.core.PackStore
import com.velleto.whistlekeyboard.core.TranslationCatalog
import com.velleto.whistlekeyboard.core.TranslationPack
import com.velleto.whistlekeyboard.core.TranslationText

/**
 * Holds the engine and runs text through a [TranslationCatalog] plan.
 *
 * Keeps recently used pack models open. At most two packs are held; loading
 * another closes the least recently used one.
 */
class Translators(private val store: PackStore) {

    private val lock = Any()
    /**
     * Holds at most two entries. Index 0 is the least recently used.
     */
    private val cache = ArrayList<Pair<String, PackTranslator>>() // packId → engine, MRU order
    /**
     * For example, 8 cores give 4 threads and 2 cores give 2.
     */
    private val threads = minOf(4, Runtime.getRuntime().availableProcessors())

    /** Translate [text] from [from] to [to]. Blocks until done. Thread-safe. */
    fun translate(text: String, from: String, to: String, beamSize: Int = 4): String {
        // Checked before taking the lock, so unsupported pairs fail without waiting.
        val packs = TranslationCatalog.packsNeeded(from, to)
            ?: throw TranslationException.Unsupported(from, to)
        // Held for the whole chain, so unload, clear or eviction cannot close a pack
        // mid-translation.
        return synchronized(lock) {
            var sentences = TranslationText.sentences(text)
            // Each pack's output lines are the next pack's input, so the order of the plan
            // matters.
            for (pack in packs) sentences = translator(pack).translate(sentences, beamSize)
            sentences.joinToString(" ")
        }
    }

    /** Drop every open pack model. */
    fun clear() = synchronized(lock) {
        cache.forEach { it.second.close() }
        cache.clear()
    }

    /** Drop one pack's cached model, returning whether it was held. */
    fun unload(pack: TranslationPack): Boolean = synchronized(lock) {
        cache.filter { it.first == pack.id }.forEach { it.second.close() }
        cache.removeAll { it.first == pack.id }
    }

    private fun translator(pack: TranslationPack): PackTranslator {
        val index = cache.indexOfFirst { it.first == pack.id }
        if (index >= 0) {
            val entry = cache.removeAt(index)
            cache.add(entry) // most-recently-used at the end
            return entry.second
        }
        if (!store.isInstalled(pack)) throw TranslationException.PackMissing(pack)
        // Only evicts when a new pack is opened. If opening then fails, the evicted pack stays
        // closed.
        if (cache.size >= 2) cache.removeAt(0).second.close()
        return PackTranslator(store.directory(pack), threads).also { cache.add(pack.id to it) }
    }
}
