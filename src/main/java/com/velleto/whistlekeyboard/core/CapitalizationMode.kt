package com.velleto.whistlekeyboard.core

/** How typing should begin in the current field, per [android.text.InputType]. */
enum class CapitalizationMode {
    NONE, WORDS, SENTENCES, ALL_CHARACTERS;

    companion object {
        /** From EditorInfo.inputType. Only text has opinions about case. */
        fun fromInputType(inputType: Int): CapitalizationMode {
            // Number, phone and date classes always get NONE, whatever cap flags they carry.
            if ((inputType and TYPE_MASK_CLASS) != TYPE_CLASS_TEXT) return NONE
            // When several flags are set, CAP_CHARACTERS wins over WORDS, and WORDS over
            // SENTENCES.
            return when {
                (inputType and TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0 -> ALL_CHARACTERS
                (inputType and TYPE_TEXT_FLAG_CAP_WORDS) != 0 -> WORDS
                (inputType and TYPE_TEXT_FLAG_CAP_SENTENCES) != 0 -> SENTENCES
                else -> NONE
            }
        }

        // android.text.InputType values consulted here.
        private const val TYPE_MASK_CLASS = 0x0000000f
        /**
         * These must equal the platform constants or the mapping silently changes.
         */
        private const val TYPE_CLASS_TEXT = 0x00000001
        private const val TYPE_TEXT_FLAG_CAP_CHARACTERS = 0x00001000
        private const val TYPE_TEXT_FLAG_CAP_WORDS = 0x00002000
        private const val TYPE_TEXT_FLAG_CAP_SENTENCES = 0x00004000
    }
}
