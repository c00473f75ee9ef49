package com.velleto.whistlekeyboard.core

import org.json.JSONObject

/** One recognition result: `text` plus the reported `language`. */
data class Transcript(
    val text: String = "",
    val language: String = ""
) {
    companion object {
        /** Parses a transcript result envelope. */
        fun parse(json: String): Transcript {
            // Absent keys become empty strings; malformed JSON makes the JSONObject constructor
            // throw.
            val o = JSONObject(json)
            return Transcript(o.optString("text", ""), o.optString("language", ""))
        }
    }
}
