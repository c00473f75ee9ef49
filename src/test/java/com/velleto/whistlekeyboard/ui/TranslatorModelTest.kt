/*
 * Checks how TranslatorModel decides which dictation snapshots to adopt, how it drops a
 * translation whose target has changed, how it maps languages from restored history entries, and
 * when the language pair can be swapped. The model's coroutines run on a dispatcher that only
 * enqueues, so each test chooses when queued work runs and can change languages between steps.
 * Snapshots go in through receive. Results are read from the model's transcript, translation and
 * language properties, and from the app's settings and history.
 */
package com.velleto.whistlekeyboard.ui

import com.velleto.whistlekeyboard.WhistleTestRunner
import com.velleto.whistlekeyboard.await
import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.DictationTranscript
import com.velleto.whistlekeyboard.core.HistoryEntry
import com.velleto.whistlekeyboard.core.SessionSnapshot
import com.velleto.whistlekeyboard.core.SessionSnapshot.Phase
import com.velleto.whistlekeyboard.installPack
import com.velleto.whistlekeyboard.whistleApp
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(WhistleTestRunner::class)
class TranslatorModelTest {
    private val app = whistleApp()
    /** Coroutines wait here until the test runs them. */
    private val queued = ConcurrentLinkedQueue<Runnable>()
    /**
     * The executor only adds each task to queued, so nothing the model launches runs until a test
     * polls it and calls run.
     */
    private val model = TranslatorModel(app, CoroutineScope(Executor { queued.add(it) }.asCoroutineDispatcher()))

    /**
     * Builds an in-progress English snapshot for dictation id whose committed text is the given
     * string.
     */
    private fun listening(id: Int, text: String) =
        SessionSnapshot(Phase.LISTENING, id, DictationTranscript(committed = text, language = "en"))

    /**
     * Arming with id 1 makes the model ignore snapshots with id 1 and adopt the next id, 2. Once 2
     * is adopted, snapshots with id 3 are ignored. The DONE snapshot for 2 stores its translation
     * and adds one history entry from en to de.
     */
    @Test fun onlyTheArmedDictationIsAdopted() {
        model.receive(listening(1, "someone else's"))
        assertEquals("", model.transcript.committed)
        model.willStartDictation(1)
        model.receive(listening(1, "still running"))
        assertEquals("", model.transcript.committed)
        model.receive(listening(2, "mine"))
        model.receive(listening(3, "a later one"))
        assertEquals("mine", model.transcript.committed)
        model.receive(SessionSnapshot(Phase.DONE, 2, DictationTranscript("mine too", language = "en"), translation = "meins auch"))
        assertEquals(TranslatorModel.Translation.Text("meins auch"), model.translation)
        assertEquals("en" to "de", app.history.entries.value.single().let { it.from to it.to })
        // Ownership ended with that dictation.
        model.receive(listening(2, "again"))
        assertEquals("mine too", model.transcript.committed)
    }

    /**
     * The German job starts, and the test waits until its follow-up is queued before switching the
     * target to French. Running that follow-up must leave the state at Translating, and draining
     * the queue must give only the French result.
     */
    @Test fun aTranslationForAnEarlierTargetNeverLands() {
        installPack(app, "en", "de", mapOf("hello" to "hallo"))
        installPack(app, "en", "fr", mapOf("hello" to "bonjour"))
        model.restore(HistoryEntry(1, "", "en", "it", "hello", "ciao"))
        model.chooseTo(DictationLanguage.DE)
        queued.poll()!!.run() // the German translation runs…
        await { queued.isNotEmpty() }
        model.chooseTo(DictationLanguage.FR) // …and the target changes before its result lands
        queued.poll()!!.run()
        assertEquals(TranslatorModel.Translation.Translating, model.translation)
        // Runs one queued task per check until the state is no longer Translating.
        await { queued.poll()?.run(); model.translation != TranslatorModel.Translation.Translating }
        assertEquals(TranslatorModel.Translation.Text("bonjour"), model.translation)
    }

    /**
     * The restored entry's source language is kept in sourceLanguage, while the from selection is
     * left at Auto.
     */
    @Test fun restoreKeepsAutoAndOnlyOfferedLanguages() {
        model.restore(HistoryEntry(1, "", "de", "fr", "Hallo", "Bonjour"))
        assertEquals(DictationLanguage.AUTO, model.from) // Auto stays Auto
        assertEquals(DictationLanguage.FR, model.to)
        assertEquals(DictationLanguage.DE, model.sourceLanguage)

        model.chooseFrom(DictationLanguage.EN)
        // Neither language of this entry is accepted in its slot, so both selections stay as they
        // were.
        model.restore(HistoryEntry(2, "", "ar", "pl", "x", "y"))
        assertEquals(DictationLanguage.EN, model.from) // Arabic isn't spoken
        assertEquals(DictationLanguage.FR, model.to) // Polish isn't a target
        model.restore(HistoryEntry(3, "", "it", "nl", "x", "y"))
        assertEquals(DictationLanguage.IT to DictationLanguage.NL, model.from to model.to)
        // Restoring a spoken source language also writes it to the app's dictation language
        // setting.
        assertEquals(DictationLanguage.IT, app.settings.language)
    }

    /**
     * canSwap is true only when both languages are explicit and each one can serve on the other
     * side of the pair.
     */
    @Test fun swapNeedsAnExplicitSpokenPair() {
        assertFalse(model.canSwap) // from Detect
        model.chooseFrom(DictationLanguage.PL)
        assertFalse(model.canSwap) // Polish can't be a target
        model.chooseFrom(DictationLanguage.EN)
        model.chooseTo(DictationLanguage.AR)
        assertFalse(model.canSwap) // Arabic can't be spoken
        model.chooseTo(DictationLanguage.DE)
        assertTrue(model.canSwap)
        // Arming with 0 lets the DONE snapshot with id 1 be adopted, which gives swap a transcript
        // and a translation to reverse.
        model.willStartDictation(0)
        model.receive(SessionSnapshot(Phase.DONE, 1, DictationTranscript("hello", language = "en"), translation = "hallo"))
        model.swap()
        assertEquals(DictationLanguage.DE to DictationLanguage.EN, model.from to model.to)
        assertEquals(DictationLanguage.EN, app.settings.translationTarget)
        // The German translation becomes the text to translate back.
        assertEquals(DictationTranscript("hallo", language = "de"), model.transcript)
        assertEquals(TranslatorModel.Translation.None, model.translation) // no German-English pack here
    }
}
