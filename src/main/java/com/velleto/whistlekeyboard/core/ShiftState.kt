/*
 * Shift states that ShiftMachine moves between on taps and text changes.
 */
package com.velleto.whistlekeyboard.core

enum class ShiftState { OFF, ONCE, LOCKED }
