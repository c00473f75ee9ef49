/*
 * Tests the core rules without the app object. DictationSession is run with CountingEngine, whose
 * numbered words show how many decodes ran and which dictation heard them, through its phases, its
 * time cap, cancellation, failure and close. Other tests cover WhistleEngine's load and language
 * checks, StreamingDictation's chunking and single finish, ZipArchive path checks, Verify's order
 * of checks, PackInstaller's folder layout with PackStore, TranslationCatalog routing through
 * English, and TranslationText's sentence splitting and cleanup.
 */
package com.velleto.whistlekeyboard.core

import com.velleto.whistlekeyboard.await
import com.velleto.whistlekeyboard.engine.WhistleEngine
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules dictation, translation and downloads rest on. */
class EngineRulesTest {
    /** Hears "w1", "w2", … one per decoded window, each left pending until the next. */
    private class CountingEngine(val gate: CountDownLatch? = null) : SpeechStreaming {
        /**
         * Counts decode calls. Each streamProcess commits the previous pending word and leaves
         * "w<n>" pending, so successive calls return ("", "w1"), then ("w1", "w2"); streamStop
         * commits what is left and clears it.
         */
        var calls = 0
        var pending = ""
        override fun streamProcess(pcm: FloatArray, language: String?): StreamUpdate {
            // A test can hold a decode mid-call by passing a latch that it releases later.
            gate?.await()
            calls++
            return StreamUpdate(pending, "w$calls", language ?: "en").also { pending = "w$calls" }
        }
        override fun streamStop() = StreamUpdate(pending).also { pending = "" }
    }

    private val tmp = Files.createTempDirectory("whistle").toFile().apply { deleteOnExit() }

    @Test fun sessionGoesThroughItsPhases() {
        val seen = mutableListOf<SessionSnapshot.Phase>()
        val translating = CountDownLatch(1)
        // The language lambda fixes the language to "de"; translate blocks on the latch so the
        // TRANSLATING phase can be observed, and publish records the phase of every snapshot.
        val session = DictationSession(CountingEngine(), language = { "de" }, translate = { translating.await(); "[${it.committed}]" }, publish = { seen += it.phase })
        session.open()
        session.start()
        // One second at 16 kHz is one full chunk, so exactly one decode runs and leaves w1
        // pending.
        session.receive(FloatArray(16_000), 16_000.0)
        session.waitUntilIdle()
        assertEquals("w1", session.currentSnapshot.transcript.pending)
        session.stop()
        await { session.currentSnapshot.phase == SessionSnapshot.Phase.TRANSLATING }
        // A start during translation changes nothing, which the dictationId of 1 below confirms.
        session.start() // ignored while the translation runs
        translating.countDown()
        session.waitUntilIdle()
        val done = session.currentSnapshot
        // open publishes READY and start publishes LISTENING, before any later phase.
        assertEquals(listOf(SessionSnapshot.Phase.READY, SessionSnapshot.Phase.LISTENING), seen.distinct().take(2))
        assertEquals(SessionSnapshot.Phase.DONE, done.phase)
        assertEquals(1, done.dictationId)
        assertEquals("w1", done.transcript.committed)
        assertEquals("de", done.transcript.language)
        // finalText holds the translate lambda's output: the committed text in brackets.
        assertEquals("[w1]", done.finalText)
        session.shutdown()
    }

    @Test fun sessionStopsItselfAtTheCap() {
        val session = DictationSession(CountingEngine(), maxSeconds = 1.0, language = { null }, publish = {})
        session.open()
        session.start()
        // 48,000 samples at 48 kHz is one second, which reaches maxSeconds, so the session stops
        // itself and ends DONE.
        session.receive(FloatArray(48_000), 48_000.0)
        session.receive(FloatArray(48_000), 48_000.0) // after the cap: dropped
        session.waitUntilIdle()
        assertEquals(SessionSnapshot.Phase.DONE, session.currentSnapshot.phase)
        assertEquals(1, session.currentSnapshot.dictationId)
        session.shutdown()
    }

    @Test fun aCancelledDictationsResultNeverLandsInTheNextOne() {
        val gate = CountDownLatch(1)
        val session = DictationSession(CountingEngine(gate), language = { null }, publish = {})
        session.open()
        session.start()
        session.receive(FloatArray(16_000), 16_000.0) // its decode waits at the gate
        session.cancel()
        // The cancelled decode is still held at the gate when dictation 2 starts; once released,
        // its w1 must not reach the new transcript, which stays empty with a null language.
        session.start()
        gate.countDown()
        session.waitUntilIdle()
        val second = session.currentSnapshot
        assertEquals(2, second.dictationId)
        assertEquals(SessionSnapshot.Phase.LISTENING, second.phase)
        assertEquals(DictationTranscript(language = null), second.transcript)
        // A capture failure ends the running dictation with its message; a second start while ended is ignored.
        session.fail("mic gone")
        session.waitUntilIdle()
        // fail ends the running dictation and carries its text as the snapshot's message.
        assertEquals("mic gone", session.currentSnapshot.message)
        session.close()
        session.start()
        session.waitUntilIdle()
        // After close a start is ignored and the phase stays ENDED.
        assertEquals(SessionSnapshot.Phase.ENDED, session.currentSnapshot.phase)
        session.shutdown()
    }

    @Test fun engineRefusesUntilLoadedAndReportsItsFailures() {
        // Every streaming call checks isLoaded first and throws NotLoaded before reaching the
        // native side.
        try { WhistleEngine.streamStop(); throw AssertionError() } catch (_: WhistleException.NotLoaded) {}
        // A missing file makes the native load throw IllegalStateException, which native() wraps
        // as Engine; isLoaded stays false because it is set only after the native call returns.
        try { WhistleEngine.load(File(tmp, "missing.cact")); throw AssertionError() } catch (e: WhistleException.Engine) {
            assertTrue(e.message!!.startsWith("Speech engine error: "))
        }
        assertFalse(WhistleEngine.isLoaded)
        WhistleEngine.load(File(tmp, "model.cact").apply { writeText("model") })
        // "ar" is refused before decoding because DictationLanguage does not mark it as spoken.
        try { WhistleEngine.streamProcess(FloatArray(0), "ar"); throw AssertionError() } catch (_: WhistleException.UnsupportedLanguage) {}
        // A tenth of a second of silence with "fr" decodes to empty texts, with the requested
        // language echoed back.
        assertEquals(StreamUpdate("", "", "fr"), WhistleEngine.streamProcess(FloatArray(1600), "fr"))
    }

    @Test fun streamingDecodesWholeChunksAndFinishesOnce() {
        val engine = CountingEngine()
        val dictation = StreamingDictation(engine, requestedLanguage = null)
        // A chunk is 16,000 samples: 15,999 decodes nothing and returns null, and one more
        // completes the chunk and yields w1 pending.
        assertNull(dictation.append(FloatArray(15_999)))
        assertEquals("w1", dictation.append(FloatArray(1))!!.pending)
        // 2000 samples is more than 1600, a tenth of a chunk, so this tail is decoded on finish
        // and w2 is committed after w1.
        dictation.append(FloatArray(2000)) // a tail over a tenth of a chunk is decoded on finish
        val final = dictation.finish()
        assertEquals("w1 w2", final.committed)
        assertEquals("", final.pending)
        // A second finish returns the same transcript without decoding again, which keeps calls at
        // 2.
        assertEquals(final, dictation.finish())
        assertEquals(2, engine.calls)

        val short = StreamingDictation(CountingEngine(), requestedLanguage = "fr")
        // A tail of exactly 1600 samples is dropped, leaving an empty transcript in the requested
        // language.
        short.append(FloatArray(1600)) // exactly a tenth: not decoded
        assertEquals(DictationTranscript(language = "fr"), short.finish())
    }

    private fun zip(vararg entries: String): File {
        // Arrays use identity hash codes, so each call gets its own file name; each entry's
        // content is its own name.
        val file = File(tmp, "a${entries.hashCode()}.zip")
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            for (name in entries) { zip.putNextEntry(ZipEntry(name)); zip.write(name.toByteArray()); zip.closeEntry() }
        }
        return file
    }

    private fun sha(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    @Test fun zipRefusesPathsOutsideItsFolderBeforeWritingAny() {
        val out = File(tmp, "out")
        try {
            // ok.txt comes first in the archive, yet the check below finds it unwritten, so every
            // path is checked before any entry is extracted.
            ZipArchive.extract(zip("ok.txt", "../outside/x.txt"), out)
            throw AssertionError("extracted")
        } catch (e: ZipArchive.UnsafePathException) {
            assertEquals("../outside/x.txt", e.path)
        }
        assertFalse(File(out, "ok.txt").exists())
        val notZip = File(tmp, "plain").apply { writeText("hello") }
        try { ZipArchive.extract(notZip, out); throw AssertionError("extracted") } catch (_: ZipArchive.NotAZipException) {}
    }

    @Test fun verifyChecksSizeBeforeHash() {
        val file = File(tmp, "v").apply { writeText("abc") }
        // With the right hash but a declared size of 4, the size check fails first and reports the
        // actual 3 bytes.
        try { Verify.file(file, 4, sha(file)); throw AssertionError() } catch (e: VerifyException.WrongSize) { assertEquals(3, e.size) }
        // With the size right, a mismatching hash fails and carries the file's actual digest.
        try { Verify.file(file, 3, "0".repeat(64)); throw AssertionError() } catch (e: VerifyException.WrongChecksum) { assertEquals(sha(file), e.hex) }
        Verify.file(file, 3, sha(file))
    }

    @Test fun packInstallerWantsOneFolderWithTheModel() {
        val store = PackStore(File(tmp, "packs"))
        // The declared size and checksum are taken from the archive itself, so only its layout
        // decides the result.
        fun install(archive: File) = PackInstaller.install(archive, TranslationPack("en", "de", "", archive.length(), sha(archive)), store)
        // These are refused: a model with no root folder, two root folders, and a folder without
        // model/model.bin.
        for (bad in listOf(zip("model/model.bin"), zip("a/model/model.bin", "b/model/model.bin"), zip("a/sentencepiece.model"))) {
            try { install(bad); throw AssertionError("installed") } catch (_: BadArchiveException) {}
        }
        // __MACOSX and dot-entries are ignored, and the single folder "de" is installed under the
        // id en_de, as the folder listing below shows.
        install(zip("__MACOSX/x", ".hidden", "de/model/model.bin", "de/source.spm", "de/target.spm", "de/metadata.json"))
        val pack = TranslationCatalog.pack("en", "de")!!
        assertTrue(store.isInstalled(pack))
        assertEquals(listOf("en_de"), store.directory.list()!!.toList())
        File(store.directory(pack), "metadata.json").writeText("""{"source_prefix":"<de>"}""")
        val files = PackStore.files(store.directory(pack))
        assertEquals("source.spm", files.sourceSpm.name)
        // source.spm is picked up as the source model, and source_prefix in metadata.json becomes
        // the prefix.
        assertEquals("<de>", files.prefix)
        // German to French needs both de_en and en_fr, and neither is installed.
        assertFalse(store.canTranslate("de", "fr"))
    }

    @Test fun catalogRoutesThroughEnglish() {
        // A pair of one language needs no hop, pairs with English take one, and all others go
        // through English. ar→en and es→de have no route, because Arabic has only an en_ar pack.
        assertEquals(emptyList<Pair<String, String>>(), TranslationCatalog.route("de", "de"))
        assertEquals(listOf("en" to "de"), TranslationCatalog.route("en", "de"))
        assertEquals(listOf("de" to "en", "en" to "fr"), TranslationCatalog.route("de", "fr"))
        assertEquals(listOf("de_en", "en_fr"), TranslationCatalog.packsNeeded("de", "fr")!!.map { it.id })
        assertNull(TranslationCatalog.packsNeeded("ar", "en"))
        assertNull(TranslationCatalog.packsNeeded("es", "de"))
        assertFalse(DictationLanguage.PL in TranslationCatalog.targets)
        assertEquals(listOf("en_ar"), TranslationCatalog.languages.toMap()[DictationLanguage.AR]!!.map { it.id })
    }

    @Test fun translationTextSplitsSentencesAndCleans() {
        // Decimals and abbreviations such as "3.14" and "U.S.A." stay inside a sentence; runs like
        // "?!" and newlines end one, and the ellipsis stays on its line.
        assertEquals(listOf("Hi.", "Pi is 3.14!", "The U.S.A.", "Rocks?!", "Line two…"),
            TranslationText.sentences("Hi. Pi is 3.14! The U.S.A. Rocks?!\nLine two…"))
        assertEquals(emptyList<String>(), TranslationText.sentences("  \n "))
        // clean turns ▁ markers into spaces, collapses repeated spaces, and trims the ends.
        assertEquals("Hallo Welt", TranslationText.clean("▁Hallo▁▁Welt \n"))
    }
}
