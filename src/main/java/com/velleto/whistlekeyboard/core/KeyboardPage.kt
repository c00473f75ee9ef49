/*
 * The three key pages that KeyboardLayout.rows builds a grid for.
 */
package com.velleto.whistlekeyboard.core

enum class KeyboardPage { LETTERS, NUMBERS, SYMBOLS }
