/*
 * Checks two stores against their edge cases: History, which keeps translations in a JSON file,
 * and Settings, which reads typed preferences out of a string store. JUnit makes a new test
 * instance for each test, so each one gets a fresh temporary directory and file. A second History
 * opened on the same file stands in for a restart, so when the two lists are equal, what was
 * written and what is read back agree.
 */
package com.velleto.whistlekeyboard.core

import java.io.File
import java.nio.file.Files
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class HistoryAndSettingsTest {
    private val file = File(Files.createTempDirectory("history").toFile().apply { deleteOnExit() }, "history.json")
    /**
     * A nonzero nanosecond part, so the timestamp assertion shows the stored time cut to whole
     * seconds and written with a Z suffix.
     */
    private val clock = OffsetDateTime.of(2026, 12, 16, 10, 30, 15, 999, ZoneOffset.UTC)

    @Test fun historyKeepsTheNewestFiveHundredAndSurvivesARestart() {
        val history = History(file) { clock }
        // Blank source text and a source language equal to the target are both refused with null
        // and take no id, so the 501 adds below get ids 1 through 501.
        assertNull(history.add("en", "de", "  ", "x"))
        assertNull(history.add("de", "de", "a", "b"))
        repeat(501) { history.add("en", "de", " source $it ", "translation $it") }
        val entries = history.entries.value
        // Newest first. The cap drops id 1 ("source 0"), so the oldest entry kept is "source 1",
        // with its surrounding spaces trimmed.
        assertEquals(500, entries.size)
        assertEquals("source 500", entries.first().source)
        assertEquals("source 1", entries.last().source)
        assertEquals(501L, entries.first().id)
        assertEquals("2026-12-16T10:30:15Z", entries.first().at)

        // After this removal the largest kept id is 500, so the next id is worked out from the
        // entries still kept rather than from a running count.
        history.remove(501L)
        assertEquals(501L, history.add("en", "fr", "again", "encore")!!.id) // one more than the largest kept
        // The one-argument constructor reads the same file, so this compares the in-memory list
        // with what was saved.
        assertEquals(history.entries.value, History(file).entries.value)
        history.clear()
        assertTrue(History(file).entries.value.isEmpty())

        file.writeText("""[{"id":1,"at":"x","from":"en"}]""") // damaged: start fresh
        assertTrue(History(file).entries.value.isEmpty())
    }

    @Test fun historyEntryMatchesEitherTextIgnoringCase() {
        val entry = HistoryEntry(1, "2026", "en", "de", "Good Morning", "Guten Morgen")
        assertTrue(entry.matches("  "))
        assertTrue(entry.matches(" morning "))
        assertTrue(entry.matches("GUTEN"))
        assertFalse(entry.matches("de"))
        assertFalse(entry.matches("2026"))
    }

    @Test fun settingsFallBackToTheirDefaults() {
        val store = MemoryStore()
        // Settings reads the store on every access: the values written straight into the store
        // below change what this same instance returns. Unreadable values give the defaults rather
        // than errors.
        val settings = Settings(store)
        assertEquals(DictationLanguage.AUTO, settings.language)
        assertNull(settings.translationTarget)
        assertEquals(DictationMode.SPOKEN, settings.mode)
        assertTrue(settings.holdToTalk && settings.haptics)
        assertFalse(settings.setupDone)

        store.putString("language", "ar") // not spoken
        store.putString("translationTarget", "auto")
        store.putString("mode", "loud")
        store.putString("talkMode", "anything")
        store.putString("haptics", "no")
        assertEquals(DictationLanguage.AUTO, settings.language)
        assertNull(settings.translationTarget)
        assertEquals(DictationMode.SPOKEN, settings.mode)
        assertTrue(settings.holdToTalk && settings.haptics)

        settings.translationTarget = DictationLanguage.FR
        assertNull(settings.activeTranslationTarget) // only in translated mode
        settings.mode = DictationMode.TRANSLATED
        assertEquals(DictationLanguage.FR, settings.activeTranslationTarget)
        settings.translationTarget = null
        // Setting null removes the key instead of storing a marker value.
        assertNull(store.getString("translationTarget"))
        settings.holdToTalk = false
        // holdToTalk is kept as the string talkMode, with "tap" standing for false.
        assertEquals("tap", store.getString("talkMode"))
    }
}
