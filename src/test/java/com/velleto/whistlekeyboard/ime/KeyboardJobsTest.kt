/*
 * Runs the real WhistleIme under Robolectric against an EditText in a bare activity, finding its
 * Compose keys by content description and tapping them as a user would. Helpers show the keyboard
 * for a field with a given input type and options, tap keys, and wait for status text. ready()
 * grants the microphone and installs the model before the field is shown; a change made after that
 * needs ime.refresh() before the keyboard sees it. Dictation is fed two tones, which the installed
 * model writes as "tone440" and "tone880", so inserted text can be asserted exactly.
 */
package com.velleto.whistlekeyboard.ime

import android.Manifest
import android.app.Activity
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.velleto.whistlekeyboard.WhistleTestRunner
import com.velleto.whistlekeyboard.core.DictationLanguage
import com.velleto.whistlekeyboard.core.SessionSnapshot.Phase
import com.velleto.whistlekeyboard.core.ShiftState
import com.velleto.whistlekeyboard.feedMicrophone
import com.velleto.whistlekeyboard.installModel
import com.velleto.whistlekeyboard.installPack
import com.velleto.whistlekeyboard.showKeyboard
import com.velleto.whistlekeyboard.silence
import com.velleto.whistlekeyboard.tone
import com.velleto.whistlekeyboard.ui.MainActivity
import com.velleto.whistlekeyboard.whistleApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** WhistleIme from the manifest, bound to a real text field, its keys tapped. */
@RunWith(WhistleTestRunner::class)
class KeyboardJobsTest {
    /**
     * An empty rule hosts no activity of its own, so it finds nodes in whatever Compose views
     * exist — here the keyboard's input view.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = whistleApp()
    private val ime = Robolectric.buildService(WhistleIme::class.java).create().get()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Two short tones, each followed by silence, which come out as two separate words.
     */
    private val words = tone(440.0, 0.4) + silence(0.6) + tone(880.0, 0.4) + silence(0.6)

    /**
     * Waits for idle so the keyboard has recomposed for the new field before any assertion reads
     * its state.
     */
    private fun field(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0): EditText =
        showKeyboard(ime, activity, inputType, imeOptions).also { rule.waitForIdle() }

    private fun tap(vararg keys: String) = keys.forEach {
        rule.onNodeWithContentDescription(it).performClick()
        rule.waitForIdle()
    }

    /**
     * Waits up to five seconds for any node whose text contains the given substring.
     */
    private fun strip(text: String) = rule.waitUntil(5000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun typing() {
        val field = field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        assertEquals(ShiftState.ONCE, ime.ui.shift) // a sentence starts capitalised
        // Shift starts at ONCE, so "h" becomes "H". After the space the page is back to letters,
        // and ". " turns shift on again for "Y".
        tap("h", "i", "123", ".", "Space", "y") // back to letters after space, capitalised after ". "
        assertEquals("Hi. Y", field.text.toString())
        // Shift then "o" gives one capital. Two quick Shift taps then lock, so both "u" come out
        // as capitals.
        tap("Shift", "o", "Shift", "Shift", "u", "u") // once, then a double tap locks
        assertEquals(ShiftState.LOCKED, ime.ui.shift)
        // The locked shift key is described as "Caps lock", so tapping it unlocks first and "z"
        // stays lowercase.
        tap("Caps lock", "123", "#+=", "€", "'", "z") // the apostrophe returns to letters
        assertEquals("Hi. YOUU€'z", field.text.toString())
        // Delete removes "z". Then the selection "Hi. " is deleted whole, and Return, in this
        // multi-line field, types a newline where the selection began.
        tap("Delete")
        field.setSelection(0, 4)
        tap("Delete", "return")
        assertEquals("\nYOUU€'", field.text.toString()) // the selection went, the cursor at its start

        // Held, Delete repeats: at 0, 450, then every 70 ms.
        field.setText("abcdefghijklmnop")
        field.setSelection(field.length())
        // With auto-advance off, only advanceTimeBy moves the clock, so the hold lasts exactly
        // 1000 ms. Repeats at 0, 450, 520 and so on up to 940 make nine deletions, leaving 7 of
        // the 16 letters.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Delete").performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithContentDescription("Delete").performTouchInput { up() }
        rule.mainClock.autoAdvance = true
        assertEquals("abcdefg", field.text.toString())

        // No globe unless switching is offered.
        assertEquals(0, rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Next keyboard")).fetchSemanticsNodes().size)
    }

    @Test fun fieldsSetCaseAndTheReturnKey() {
        var action = -1
        // A number field gets no capitals.
        field(InputType.TYPE_CLASS_NUMBER)
        assertEquals(ShiftState.OFF, ime.ui.shift)
        val search = field(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH)
        search.setOnEditorActionListener { _, id, _ -> action = id; true }
        assertEquals(ShiftState.OFF, ime.ui.shift)
        // The Return key labelled "search" sends the field's action instead of typing a newline.
        rule.onNodeWithText("search").performClick()
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
    }

    @Test fun withoutMicrophoneOrModelTheKeyboardSendsYouToTheApp() {
        field()
        // Without the permission the status strip asks for it, and Open starts MainActivity.
        strip("allow the microphone")
        rule.onNodeWithText("Open").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // refresh() makes the keyboard read permission and model again; it then reports the
        // missing model.
        ime.refresh()
        strip("download the speech model")
        tap("Dictate")
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private fun ready() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        installModel(app)
    }

    private fun dictate() {
        val heard = feedMicrophone(words)
        tap("Dictate")
        // heard() turns true once the fed samples have been consumed. Seeing "tone880" confirms
        // the second word reached the strip before stopping.
        rule.waitUntil(5000) { heard() }
        strip("tone880")
        tap("Stop dictation")
        strip("Inserted")
    }

    @Test fun dictationIsInsertedWithSmartSpacing() {
        ready()
        val field = field()
        field.setText("Hi")
        field.setSelection(2)
        dictate()
        // A space was added after "Hi", following the insertion rules.
        assertEquals("Hi tone440 tone880", field.text.toString())
        ime.refresh() // the same result is never inserted twice
        assertEquals("Hi tone440 tone880", field.text.toString())
        // With haptics on, the input view reports a haptic constant other than 0. Compare the -1
        // expected below once haptics are off.
        assertNotEquals(0, shadowOf(ime.onCreateInputView()).lastHapticFeedbackPerformed())

        // Cancel inserts nothing; nor does closing the field.
        feedMicrophone(words)
        tap("Dictate")
        strip("Cancel")
        rule.onNodeWithText("Cancel").performClick()
        // Cancel returns the session to READY without inserting anything.
        rule.waitUntil(5000) { app.dictation.snapshot.value.phase == Phase.READY }
        feedMicrophone(words)
        tap("Dictate")
        rule.waitUntil(5000) { app.dictation.isDictating }
        // Closing the input view during dictation also ends the session without inserting
        // anything.
        ime.onFinishInputView(true)
        rule.waitUntil(5000) { app.dictation.snapshot.value.phase == Phase.READY }
        assertEquals("Hi tone440 tone880", field.text.toString())
    }

    @Test fun translatedModeInsertsTheTranslation() {
        ready()
        installPack(app, "en", "de", mapOf("tone440" to "ton440", "tone880" to "ton880"))
        app.settings.haptics = false
        app.settings.translationTarget = DictationLanguage.DE
        val field = field()
        // The chip labelled with the spoken mode and language switches to translated mode, which
        // then shows the target.
        rule.onNodeWithText("Your words · AUTO").performClick()
        strip("→ German")
        dictate()
        assertEquals("ton440 ton880", field.text.toString())
        // -1: no haptic feedback was performed with haptics off.
        assertEquals(-1, shadowOf(ime.onCreateInputView()).lastHapticFeedbackPerformed())
        rule.onNodeWithText("→ German").performClick()
        strip("Your words · AUTO")
        // Tapping the target chip again returns to spoken mode, so no translation target is
        // active.
        assertFalse(app.settings.activeTranslationTarget != null)
    }
}
