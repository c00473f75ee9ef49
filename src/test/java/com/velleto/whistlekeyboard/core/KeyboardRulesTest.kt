/*
 * Pins down the keyboard's pure rules with plain JUnit: the shift state machine, capitalization
 * from the field's input type and the text before the cursor, return-key actions and labels,
 * layout pages, spacing of inserted dictation, and the status derived from permission, model and
 * session snapshot. Each assertion feeds a value straight into one of these and checks what comes
 * back, with no Android runtime involved.
 */
package com.velleto.whistlekeyboard.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeyboardRulesTest {
    @Test fun shiftTapsDoubleTapsAndText() {
        val shift = ShiftMachine()
        // Times are seconds as doubles. A second tap 0.3 after the first counts as a double tap;
        // one 0.5 after does not.
        shift.tapShift(1.0)
        assertEquals(ShiftState.ONCE, shift.state)
        shift.tapShift(1.3) // inside the window: locks
        assertEquals(ShiftState.LOCKED, shift.state)
        shift.tapShift(1.4) // a third quick tap unlocks
        assertEquals(ShiftState.OFF, shift.state)
        shift.tapShift(2.0)
        // From ONCE at 2.0, a tap at 2.5 falls outside the window, so it just toggles back to OFF
        // instead of locking.
        shift.tapShift(2.5) // too slow: just off again
        assertEquals(ShiftState.OFF, shift.state)
        shift.tapShift(3.0)
        // Typing clears ONCE back to OFF and forgets the earlier tap, so the tap at 3.1 counts as
        // a fresh first tap despite the 0.1 gap.
        shift.textChanged(capitalize = false)
        shift.tapShift(3.1) // typing in between resets the double tap
        assertEquals(ShiftState.ONCE, shift.state)
        val locked = ShiftMachine(ShiftState.LOCKED)
        // Caps lock survives text changes that don't ask for capitals.
        locked.textChanged(capitalize = false)
        assertEquals(ShiftState.LOCKED, locked.state)
    }

    @Test fun capitalizationFollowsTheFieldAndTheText() {
        assertEquals(CapitalizationMode.NONE, CapitalizationMode.fromInputType(0x2 or 0x4000)) // a number field, whatever its flags
        // With several capitalization bits set at once, these three cases fix which single mode
        // wins.
        assertEquals(CapitalizationMode.ALL_CHARACTERS, CapitalizationMode.fromInputType(0x1 or 0x1000 or 0x2000))
        assertEquals(CapitalizationMode.WORDS, CapitalizationMode.fromInputType(0x1 or 0x2000 or 0x4000))
        assertEquals(CapitalizationMode.SENTENCES, CapitalizationMode.fromInputType(0x1 or 0x4000))
        assertEquals(CapitalizationMode.NONE, CapitalizationMode.fromInputType(0x1))

        val sentences = CapitalizationMode.SENTENCES
        // Null text before the cursor counts as a sentence start.
        assertTrue(AutoCapitalization.shouldCapitalize(null, sentences))
        assertTrue(AutoCapitalization.shouldCapitalize("Done.\n", sentences))
        // A sentence end needs whitespace after the period, and a closing quote between the period
        // and the space still counts.
        assertFalse(AutoCapitalization.shouldCapitalize("Hi.", sentences))
        assertTrue(AutoCapitalization.shouldCapitalize("He said \"Stop.\" ", sentences))
        assertFalse(AutoCapitalization.shouldCapitalize("Hi, ", sentences))
        // Words mode capitalizes only after a space, never in the middle of a word. NONE gives
        // false even at the very start.
        assertTrue(AutoCapitalization.shouldCapitalize("one ", CapitalizationMode.WORDS))
        assertFalse(AutoCapitalization.shouldCapitalize("one", CapitalizationMode.WORDS))
        assertFalse(AutoCapitalization.shouldCapitalize("", CapitalizationMode.NONE))
    }

    @Test fun returnKeyActionsAndLabels() {
        // An extra flag bit above the action is ignored. The no-enter-action flag suppresses the
        // action altogether, leaving Return to type a newline.
        assertEquals(ReturnKeyLabel.IME_ACTION_SEND, ReturnKeyLabel.action(ReturnKeyLabel.IME_ACTION_SEND or 0x10000000))
        assertNull(ReturnKeyLabel.action(ReturnKeyLabel.IME_ACTION_DONE or ReturnKeyLabel.IME_FLAG_NO_ENTER_ACTION))
        assertNull(ReturnKeyLabel.action(1)) // IME_ACTION_NONE: a plain newline
        assertNull(ReturnKeyLabel.action(null))
        // The seven consecutive action codes from 2 map in order to these lowercase labels, which
        // the keyboard shows on its Return key.
        assertEquals(listOf("go", "search", "send", "next", "done", "previous", "return"), (2..8).map(ReturnKeyLabel::title))
        assertTrue(ReturnKeyLabel.isWord(ReturnKeyLabel.IME_ACTION_GO))
        assertFalse(ReturnKeyLabel.isWord(0))
    }

    @Test fun layoutPages() {
        val letters = KeyboardLayout.rows(KeyboardPage.LETTERS, showsGlobe = true)
        // With the globe, the bottom row has five keys and starts with the "123" page key. Without
        // the globe it has four.
        assertEquals(listOf(10, 9, 9, 5), letters.map { it.size })
        assertEquals(KeyboardKey.Page(KeyboardPage.NUMBERS, "123"), letters[3][0])
        assertEquals(4, KeyboardLayout.rows(KeyboardPage.LETTERS, showsGlobe = false)[3].size)
        assertEquals(KeyboardKey.Page(KeyboardPage.SYMBOLS, "#+="), KeyboardLayout.rows(KeyboardPage.NUMBERS, false)[2][0])
        assertEquals(KeyboardKey.Page(KeyboardPage.NUMBERS, "123"), KeyboardLayout.rows(KeyboardPage.SYMBOLS, false)[2][0])
        assertEquals(KeyboardKey.Page(KeyboardPage.LETTERS, "ABC"), KeyboardLayout.rows(KeyboardPage.SYMBOLS, false)[3][0])

        val after = { key: KeyboardKey, page: KeyboardPage -> KeyboardLayout.pageAfterTyping(key, page) }
        // Space, Return and an apostrophe switch back to letters from the other pages. Other
        // punctuation and Delete leave the page as it is.
        assertEquals(KeyboardPage.LETTERS, after(KeyboardKey.Space, KeyboardPage.NUMBERS))
        assertEquals(KeyboardPage.LETTERS, after(KeyboardKey.Return, KeyboardPage.SYMBOLS))
        assertEquals(KeyboardPage.LETTERS, after(KeyboardKey.Character("'"), KeyboardPage.NUMBERS))
        assertEquals(KeyboardPage.SYMBOLS, after(KeyboardKey.Character("."), KeyboardPage.SYMBOLS))
        assertEquals(KeyboardPage.NUMBERS, after(KeyboardKey.Delete, KeyboardPage.NUMBERS))
        // Shifted text goes through full uppercasing, so one ß becomes two letters.
        assertEquals("SS", KeyboardLayout.text("ß", ShiftState.ONCE))
        assertEquals("a", KeyboardLayout.text("a", ShiftState.OFF))
    }

    @Test fun insertionSpacing() {
        // Inserted text is trimmed. A space is added only after a word character: not at the start
        // of the field, not after a space or an opening bracket, and not before leading
        // punctuation. Blank input inserts nothing.
        assertEquals("world", TextInsertion.text(" world ", null))
        assertEquals("world", TextInsertion.text("world", ""))
        assertEquals(" world", TextInsertion.text("world", "Hello"))
        assertEquals(", then", TextInsertion.text(", then", "Hello"))
        assertEquals("world", TextInsertion.text("world", "Hello "))
        assertEquals("world", TextInsertion.text("world", "("))
        assertEquals("", TextInsertion.text("  ", "Hello"))
    }

    @Test fun statusFromPermissionModelAndSnapshot() {
        val listening = SessionSnapshot(SessionSnapshot.Phase.LISTENING, 3, DictationTranscript("a", "b"), level = 0.5f)
        // Permission is checked before the model, and both before the session phase, so even a
        // live session shows the permission prompt first.
        assertEquals(KeyboardStatus.MicPermissionNeeded, KeyboardStatus.derive(false, false, listening))
        assertEquals(KeyboardStatus.ModelMissing, KeyboardStatus.derive(true, false, listening))
        assertEquals(KeyboardStatus.Listening("a", "b", 0.5f), KeyboardStatus.derive(true, true, listening))
        assertEquals(KeyboardStatus.Ready, KeyboardStatus.derive(true, true, SessionSnapshot()))
        // A finished session passes its number, its translation and its note into Finished. A
        // failure with no message gets the generic text.
        val done = SessionSnapshot(SessionSnapshot.Phase.DONE, 4, DictationTranscript("hello"), message = "Not translated: x", translation = "hallo")
        assertEquals(KeyboardStatus.Finished(4, "hallo", "Not translated: x"), KeyboardStatus.derive(true, true, done))
        assertEquals(KeyboardStatus.Error("Something went wrong."), KeyboardStatus.derive(true, true, SessionSnapshot(SessionSnapshot.Phase.FAILED)))
        // Translating counts as busy, while transcribing does not count as dictating.
        assertTrue(KeyboardStatus.Translating("x").isBusy)
        assertFalse(KeyboardStatus.Transcribing("x").isDictating)
    }
}
