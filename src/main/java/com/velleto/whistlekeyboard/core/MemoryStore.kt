/*
 * Keeps string values in a plain in-memory map; storing a null value removes the key instead.
 */
package com.velleto.whistlekeyboard.core

/** In-memory [KeyValueStore]. */
class MemoryStore : KeyValueStore {
    private val map = mutableMapOf<String, String>()
    override fun getString(key: String): String? = map[key]
    override fun putString(key: String, value: String?) { if (value == null) map.remove(key) else map[key] = value }
}
