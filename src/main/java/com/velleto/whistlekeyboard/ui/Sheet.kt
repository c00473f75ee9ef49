/*
 * Lists the bottom sheets MainActivity can show.
 */
package com.velleto.whistlekeyboard.ui

enum class Sheet { KEYBOARD, LANGUAGES, CREDITS }
