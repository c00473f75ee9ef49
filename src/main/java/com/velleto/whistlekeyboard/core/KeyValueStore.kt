package com.velleto.whistlekeyboard.core

/**
 * Where string preferences live.
 */
interface KeyValueStore {
    /**
     * Nullable, so callers must handle a key with no stored value.
     */
    fun getString(key: String): String?
    fun putString(key: String, value: String?)
}
