package com.velleto.whistlekeyboard.core

/**
 * The keyboard's shift machine: a single tap toggles between OFF and ONCE
 * (or leaves LOCKED for OFF), a double tap within [DOUBLE_TAP_WINDOW]
 * locks caps.
 */
class ShiftMachine(state: ShiftState = ShiftState.OFF) {
    var state: ShiftState = state
        private set
    private var lastTap: Double? = null

    fun tapShift(time: Double) {
        val last = lastTap
        // A second tap within the window, inclusive, locks; a tap while locked falls through to
        // OFF.
        if (last != null && time - last <= DOUBLE_TAP_WINDOW && state != ShiftState.LOCKED) {
            state = ShiftState.LOCKED
            // Cleared so that a third quick tap counts as a single tap and unlocks.
            lastTap = null
            return
        }
        // A single tap turns OFF into ONCE and any other state into OFF.
        state = if (state == ShiftState.OFF) ShiftState.ONCE else ShiftState.OFF
        lastTap = time
    }

    /** Sets ONCE or OFF per [capitalize] unless locked; resets double-tap tracking. */
    fun textChanged(capitalize: Boolean) {
        lastTap = null
        if (state == ShiftState.LOCKED) return
        state = if (capitalize) ShiftState.ONCE else ShiftState.OFF
    }

    companion object {
        /**
         * Measured in the same units as the time passed to tapShift.
         */
        const val DOUBLE_TAP_WINDOW = 0.35
    }
}
