package com.velleto.whistlekeyboard.core

/**
 * Typed settings over the raw store. Every read path lands on a defined
 * value: unknown or missing raw strings fall back to the default.
 */
class Settings(private val store: KeyValueStore) {

    /**
     * A stored language that isn't spoken reads as AUTO.
     */
    var language: DictationLanguage
        get() = DictationLanguage.of(store.getString("language"))?.takeIf { it.isSpoken } ?: DictationLanguage.AUTO
        set(value) { store.putString("language", value.raw) }

    /** [DictationLanguage.AUTO] reads as "no target chosen". */
    var translationTarget: DictationLanguage?
        get() = DictationLanguage.of(store.getString("translationTarget"))?.takeIf { it != DictationLanguage.AUTO }
        set(value) { store.putString("translationTarget", value?.raw) }

    var mode: DictationMode
        get() = DictationMode.of(store.getString("mode")) ?: DictationMode.SPOKEN
        set(value) { store.putString("mode", value.raw) }

    /** Translation only applies in translated mode; otherwise null. */
    val activeTranslationTarget: DictationLanguage?
        get() = if (mode == DictationMode.TRANSLATED) translationTarget else null

    /**
     * Anything but "tap", including a missing value, means hold-to-talk.
     */
    var holdToTalk: Boolean
        get() = store.getString("talkMode") != "tap"
        set(value) { store.putString("talkMode", if (value) "hold" else "tap") }

    /**
     * Haptics are on unless "false" is stored; setupDone is off unless "true" is stored.
     */
    var haptics: Boolean
        get() = store.getString("haptics") != "false"
        set(value) { store.putString("haptics", value.toString()) }

    var setupDone: Boolean
        get() = store.getString("setupDone") == "true"
        set(value) { store.putString("setupDone", value.toString()) }
}
