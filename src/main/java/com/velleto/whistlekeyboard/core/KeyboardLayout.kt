/*
 * Builds the key grid for each keyboard page and decides the page and letter case that follow a
 * keypress; rows supplies the layout, while pageAfterTyping and text are consulted per typed key.
 */
package com.velleto.whistlekeyboard.core

object KeyboardLayout {
    private fun rowChars(text: String): List<KeyboardKey> =
        text.map { KeyboardKey.Character(it.toString()) }

    fun rows(page: KeyboardPage, showsGlobe: Boolean): List<List<KeyboardKey>> {
        val toggle = if (page == KeyboardPage.LETTERS) {
            KeyboardKey.Page(KeyboardPage.NUMBERS, "123")
        } else {
            KeyboardKey.Page(KeyboardPage.LETTERS, "ABC")
        }
        // Every page shares this bottom row; the globe key is added only when showsGlobe is true,
        // so the row has four or five keys.
        val bottom = buildList {
            add(toggle)
            if (showsGlobe) add(KeyboardKey.Globe)
            add(KeyboardKey.Mic)
            add(KeyboardKey.Space)
            add(KeyboardKey.Return)
        }
        return when (page) {
            KeyboardPage.LETTERS -> listOf(
                rowChars("qwertyuiop"),
                rowChars("asdfghjkl"),
                listOf(KeyboardKey.Shift) + rowChars("zxcvbnm") + KeyboardKey.Delete,
                bottom,
            )
            KeyboardPage.NUMBERS -> listOf(
                rowChars("1234567890"),
                rowChars("-/:;()\$&@\""),
                listOf(KeyboardKey.Page(KeyboardPage.SYMBOLS, "#+="))
                    + rowChars(".,?!'") + KeyboardKey.Delete,
                bottom,
            )
            KeyboardPage.SYMBOLS -> listOf(
                rowChars("[]{}#%^*+="),
                rowChars("_\\|~<>€£¥•"),
                listOf(KeyboardKey.Page(KeyboardPage.NUMBERS, "123"))
                    + rowChars(".,?!'") + KeyboardKey.Delete,
                bottom,
            )
        }
    }

    /**
     * LETTERS always stays put; on NUMBERS or SYMBOLS, space, return or an apostrophe switches
     * back to LETTERS, while typing "5" on NUMBERS keeps NUMBERS.
     */
    fun pageAfterTyping(key: KeyboardKey, page: KeyboardPage): KeyboardPage {
        if (page == KeyboardPage.LETTERS) return KeyboardPage.LETTERS
        if (key == KeyboardKey.Space || key == KeyboardKey.Return) return KeyboardPage.LETTERS
        if (key == KeyboardKey.Character("'")) return KeyboardPage.LETTERS
        return page
    }

    /**
     * Any shift state other than OFF uppercases the whole string.
     */
    fun text(character: String, shift: ShiftState): String =
        if (shift == ShiftState.OFF) character else character.uppercase()
}
