package com.velleto.whistlekeyboard.core

/**
 * Label for the keyboard's return key, derived from the host field's IME action.
 */
object ReturnKeyLabel {
    // Values of android.view.inputmethod.EditorInfo.
    const val IME_ACTION_GO = 2
    const val IME_ACTION_SEARCH = 3
    const val IME_ACTION_SEND = 4
    const val IME_ACTION_NEXT = 5
    const val IME_ACTION_DONE = 6
    const val IME_ACTION_PREVIOUS = 7
    /**
     * A high flag bit, checked before the action bits are read.
     */
    const val IME_FLAG_NO_ENTER_ACTION = 0x40000000

    /**
     * The action code sits in the low byte; higher bits carry flags.
     */
    private const val IME_MASK_ACTION = 0xFF

    /** The EditorInfo action, or null when the field asks for a plain newline —
     *  explicit newline fields (IME_ACTION_NONE) land here too.
     *  IME_ACTION_UNSPECIFIED lands here as well and falls to the generic
     *  return label in [title]. */
    fun action(imeOptions: Int?): Int? {
        // NO_ENTER_ACTION means the field wants no action on the Enter key.
        if (imeOptions == null || imeOptions and IME_FLAG_NO_ENTER_ACTION != 0) return null
        // Any code outside this list, such as NONE or UNSPECIFIED, gives null.
        return when (val code = imeOptions and IME_MASK_ACTION) {
            IME_ACTION_GO, IME_ACTION_SEARCH, IME_ACTION_SEND,
            IME_ACTION_NEXT, IME_ACTION_DONE, IME_ACTION_PREVIOUS -> code
            else -> null
        }
    }

    /**
     * isWord compares against "return", so that label must stay in step with it.
     */
    fun title(imeOptions: Int?): String = when (action(imeOptions)) {
        IME_ACTION_GO -> "go"
        IME_ACTION_SEARCH -> "search"
        IME_ACTION_SEND -> "send"
        IME_ACTION_NEXT -> "next"
        IME_ACTION_DONE -> "done"
        IME_ACTION_PREVIOUS -> "previous"
        else -> "return" // No recognised action.
    }

    /** True when [title] is an action word rather than the generic "return". */
    fun isWord(imeOptions: Int?): Boolean = title(imeOptions) != "return"
}
