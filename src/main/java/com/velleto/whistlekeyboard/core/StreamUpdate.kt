package com.velleto.whistlekeyboard.core

import org.json.JSONObject

/**
 * One update from the streaming recognizer: `text`, the still `pending` tail and the `language`
 * reported for the stream.
 */
data class StreamUpdate(
    val text: String = "",
    val pending: String = "",
    val language: String = ""
) {
    companion object {
        /**
         * Absent keys become empty strings; malformed JSON makes the JSONObject constructor throw.
         */
        fun parse(json: String): StreamUpdate {
            val o = JSONObject(json)
            return StreamUpdate(o.optString("text", ""), o.optString("pending", ""), o.optString("language", ""))
        }
    }
}
