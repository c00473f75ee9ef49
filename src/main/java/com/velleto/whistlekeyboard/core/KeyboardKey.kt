/*
 * Closed set of keys a row can hold: typed characters, page-switch keys carrying their target page
 * and label, and fixed action keys.
 */
package com.velleto.whistlekeyboard.core

sealed interface KeyboardKey {
    data class Character(val text: String) : KeyboardKey
    data object Shift : KeyboardKey
    data object Delete : KeyboardKey
    data object Space : KeyboardKey
    data object Return : KeyboardKey
    data class Page(val page: KeyboardPage, val label: String) : KeyboardKey
    data object Globe : KeyboardKey
    data object Mic : KeyboardKey

    /**
     * Only Character keys report true; actions and page switches report false.
     */
    val isCharacter: Boolean get() = this is Character
}
