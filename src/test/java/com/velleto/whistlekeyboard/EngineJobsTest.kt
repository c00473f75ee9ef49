/*
 * Runs dictation and translation through the app's dictation and translators objects. Samples come
 * from Robolectric's AudioRecord shadow, fed by feedMicrophone, and packs come from PackServer.
 * Dictation tests first grant RECORD_AUDIO and create a model file of the pinned size, then feed
 * tones that are expected back as words naming their frequency. Translation tests install
 * word-list packs and check word-for-word output, routing through English, error messages, and the
 * limit of two open packs. The expect helper at the end checks a thrown type and, optionally, its
 * message.
 */
package com.velleto.whistlekeyboard

import android.Manifest
import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.SessionSnapshot.Phase
import com.velleto.whistlekeyboard.engine.TranslationException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Dictation and translation, through WhistleApp's own objects. */
@RunWith(WhistleTestRunner::class)
class EngineJobsTest {
    private val app = whistleApp()
    /**
     * 0.4 s of tone plus 0.6 s of silence, twice, is 2.0 s, or 32,000 samples at 16 kHz.
     */
    private val words = tone(440.0, 0.4) + silence(0.6) + tone(880.0, 0.4) + silence(0.6)

    /**
     * start needs both of these; the test at the end of the dictation tests shows it returns false
     * while either is missing.
     */
    private fun ready() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        installModel(app)
    }

    /** Starts, waits until the microphone has read all of [audio], stops, and waits for the end. */
    private fun dictate(audio: FloatArray, into: DictationLanguage? = null, whileListening: () -> Unit = {}) {
        // The source is set before start so that the first read already gets audio. The function
        // then waits until every sample has been read and a word has been committed, runs
        // whileListening while the phase is still LISTENING, and stops.
        val heard = feedMicrophone(audio)
        assertTrue(app.dictation.start(into))
        await(what = "microphone") { heard() }
        await(what = "decoding") { app.dictation.snapshot.value.transcript.committed.isNotEmpty() }
        whileListening()
        app.dictation.stop()
        await(what = "end") { app.dictation.snapshot.value.phase.let { it == Phase.DONE || it == Phase.FAILED } }
    }

    @Test fun dictationHearsEachSoundAndEndsDone() {
        ready()
        dictate(words) {
            val listening = app.dictation.snapshot.value
            assertEquals(Phase.LISTENING, listening.phase)
            assertTrue(listening.level > 0f)
            assertEquals("tone440", listening.transcript.committed)
            // Mid-stream the first tone is committed and the second is still pending; stop commits
            // it, and finalText joins the two with a space.
            assertEquals("tone880", listening.transcript.pending)
        }
        val done = app.dictation.snapshot.value
        assertEquals(Phase.DONE, done.phase)
        assertEquals("tone440 tone880", done.finalText)
        // With no target language passed to start, the transcript still reports its language as
        // "en".
        assertEquals("en", done.transcript.language)
    }

    @Test fun silenceIsNotCaughtAndCancelReturnsToReady() {
        ready()
        // Two seconds of silence commit nothing, so stop ends in FAILED with "Didn't catch that."
        // rather than DONE.
        val heard = feedMicrophone(silence(2.0))
        assertTrue(app.dictation.start())
        await { heard() }
        app.dictation.stop()
        await { app.dictation.snapshot.value.phase == Phase.FAILED }
        assertEquals("Didn't catch that.", app.dictation.snapshot.value.message)

        // A new dictation can start after a failure; cancel returns it to READY instead of an end
        // phase.
        feedMicrophone(words)
        assertTrue(app.dictation.start())
        app.dictation.cancel()
        await { app.dictation.snapshot.value.phase == Phase.READY }
    }

    @Test fun aCaptureErrorFailsWithItsMessage() {
        ready()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // The read returns the error code -3 instead of a sample count, and that code appears
            // in the failure message.
            override fun readInFloatArray(buffer: FloatArray, offset: Int, size: Int, blocking: Boolean) = -3
        })
        assertTrue(app.dictation.start())
        await { app.dictation.snapshot.value.phase == Phase.FAILED }
        assertEquals("The microphone stopped (error -3).", app.dictation.snapshot.value.message)
    }

    @Test fun dictationIntoGermanCarriesItsTranslation() {
        ready()
        installPack(app, "en", "de", mapOf("tone440" to "ton440", "tone880" to "ton880"))
        dictate(words, DictationLanguage.DE)
        val done = app.dictation.snapshot.value
        assertEquals(Phase.DONE, done.phase)
        // With German as the target, the committed words are mapped through the en→de pack and
        // stored in translation.
        assertEquals("ton440 ton880", done.translation)
    }

    @Test fun withoutPermissionOrModelNothingStarts() {
        assertFalse(app.dictation.start())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertFalse(app.dictation.start())
    }

    @Test fun translationRunsThroughInstalledPacks() {
        installPack(app, "en", "de", mapOf("hello" to "hallo", "world" to "Welt"))
        installPack(app, "de", "en", mapOf("hallo" to "hello", "Welt" to "world"))
        installPack(app, "en", "fr", mapOf("hello" to "bonjour", "world" to "monde"))
        // Sentence punctuation survives translation: each word maps through the pack while ". "
        // and "!" stay in place.
        assertEquals("hallo Welt. hallo!", app.translators.translate("hello world. hello!", "en", "de"))
        assertEquals("hello world", app.translators.translate("hallo Welt", "de", "en"))
        // Two hops: the German→English output feeds the English→French pack.
        assertEquals("bonjour monde", app.translators.translate("hallo Welt", "de", "fr"))
    }

    @Test fun translationErrorsSayWhatIsWrong() {
        // The catalog offers no route from Arabic to English, so this fails as Unsupported before
        // any pack is looked up.
        expect<TranslationException.Unsupported>("Translating from Arabic to English isn't available.") {
            app.translators.translate("x", "ar", "en")
        }
        // English to German is routable but its pack is not installed, so the message names the
        // pack to download.
        expect<TranslationException.PackMissing>("Download the English → German language pack in the app.") {
            app.translators.translate("x", "en", "de")
        }
        installPack(app, "en", "de", mapOf("a" to "b"))
        // Without sentencepiece.model the pack cannot be opened, and the failure is reported as
        // Engine with the "Translation failed: " prefix.
        File(packDir(app, "en", "de"), "sentencepiece.model").delete()
        val error = expect<TranslationException.Engine>(null) { app.translators.translate("x", "en", "de") }
        assertTrue(error.message!!.startsWith("Translation failed: "))
    }

    @Test fun atMostTwoPacksStayOpen() {
        installPack(app, "en", "de", mapOf("a" to "de"))
        installPack(app, "en", "fr", mapOf("a" to "fr"))
        installPack(app, "en", "it", mapOf("a" to "it"))
        app.translators.translate("a", "en", "de")
        app.translators.translate("a", "en", "fr")
        app.translators.translate("a", "en", "de")
        // The call order de, fr, de leaves en→fr as the least recently used pack, so opening en→it
        // closes it. unload returns false for a pack that is no longer open and true for the two
        // that still are.
        app.translators.translate("a", "en", "it") // closes en→fr, the least recently used
        val packs = com.velleto.whistlekeyboard.core.TranslationCatalog
        assertFalse(app.translators.unload(packs.pack("en", "fr")!!))
        assertTrue(app.translators.unload(packs.pack("en", "de")!!))
        assertTrue(app.translators.unload(packs.pack("en", "it")!!))
    }
}

/**
 * Runs block. A throwable of another type is rethrown; a matching one is checked against message
 * unless message is null, and is returned so the caller can inspect it.
 */
inline fun <reified T : Throwable> expect(message: String?, block: () -> Unit): T {
    try {
        block()
    } catch (e: Throwable) {
        if (e !is T) throw e
        if (message != null) assertEquals(message, e.message)
        return e
    }
    // fail sits outside the try, so its AssertionError cannot be caught by the catch above, even
    // when T is Throwable.
    fail("expected ${T::class.simpleName}")
    // fail is typed to return Unit, so this throw gives the function the Nothing it needs on this
    // path.
    throw AssertionError()
}
