package com.velleto.whistlekeyboard.core

import java.io.File
import java.time.OffsetDateTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's published translations, newest first, capped at [LIMIT] (older ones are
 * forgotten). Stored as JSON in [file]. Mutation is synchronized, and each mutation
 * re-publishes a new list.
 */
class History(
    private val file: File,
    private val now: () -> OffsetDateTime = { OffsetDateTime.now() },
) {
    // Loads synchronously when constructed; a missing or unreadable file gives an empty history.
    private val state = MutableStateFlow(load(file))
    val entries: StateFlow<List<HistoryEntry>> = state

    /**
     * Record one published translation and return the entry that was stored. Returns `null`
     * when there's nothing to record (blank source or translation, or a pair where both
     * languages are the same).
     */
    @Synchronized
    fun add(from: String, to: String, source: String, translation: String): HistoryEntry? {
        val trimmedSource = source.trim()
        val trimmedTranslation = translation.trim()
        // A pair whose two languages are the same is never recorded.
        if (trimmedSource.isEmpty() || trimmedTranslation.isEmpty() || from == to) return null

        var current = state.value
        val entry = HistoryEntry(
            id = (current.maxOfOrNull { it.id } ?: 0L) + 1L,
            // Whole seconds, ISO-8601.
            at = now().truncatedTo(ChronoUnit.SECONDS).toString(),
            from = from,
            to = to,
            source = trimmedSource,
            translation = trimmedTranslation,
        )
        current = listOf(entry) + current
        // Newest first, so trimming to LIMIT drops the oldest. With 500 stored, adding one makes
        // 501 and the last is dropped.
        current = current.take(LIMIT)
        update(current)
        return entry
    }

    /** Delete one entry. */
    @Synchronized
    fun remove(id: Long) = update(state.value.filterNot { it.id == id })

    /** Delete everything. */
    @Synchronized
    fun clear() = update(emptyList())

    private fun update(entries: List<HistoryEntry>) {
        // Memory is updated before the disk write, so if saving fails the in-memory list is still
        // published.
        state.value = entries
        save(entries)
    }

    private fun save(entries: List<HistoryEntry>) {
        try {
            file.parentFile?.mkdirs()
            val array = JSONArray()
            for (entry in entries) {
                array.put(
                    JSONObject()
                        .put("id", entry.id)
                        .put("at", entry.at)
                        .put("from", entry.from)
                        .put("to", entry.to)
                        .put("source", entry.source)
                        .put("translation", entry.translation),
                )
            }
            // Atomic-ish replace: write a sibling temp then swap, so a crash mid-write never
            // leaves half a file.
            val temp = File(file.path + ".tmp")
            temp.writeText(array.toString())
            if (!temp.renameTo(file)) {
                // Fallback for filesystems where rename doesn't replace.
                file.delete()
                if (!temp.renameTo(file)) error("couldn't replace $file")
            }
        } catch (e: Throwable) {
            // Save failures are only logged, never thrown, so callers can't tell the disk fell
            // behind.
            System.err.println("history: couldn't save: $e")
        }
    }

    companion object {
        const val LIMIT = 500

        private fun load(file: File): List<HistoryEntry> = try {
            val array = JSONArray(file.readText())
            (0 until array.length()).map { index ->
                val obj = array.getJSONObject(index)
                // Any entry with a missing key or a wrong type throws here, which discards the
                // whole file.
                HistoryEntry(
                    id = obj.getLong("id"),
                    at = obj.getString("at"),
                    from = obj.getString("from"),
                    to = obj.getString("to"),
                    source = obj.getString("source"),
                    translation = obj.getString("translation"),
                )
            }
        } catch (e: Throwable) {
            emptyList() // no file yet, or damaged — start fresh
        }
    }
}
