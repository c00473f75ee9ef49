/*
 * Builds the process-wide services once in onCreate, in dependency order: settings over private
 * shared preferences, model and pack stores under filesDir, translators over packs, then downloads
 * and dictation, which take those objects. Other code reaches them through from(context), and the
 * lateinit properties must not be read before onCreate has run.
 */
package com.velleto.whistlekeyboard.app

import android.app.Application
import android.content.Context
import com.velleto.whistlekeyboard.core.History
import com.velleto.whistlekeyboard.core.KeyValueStore
import com.velleto.whistlekeyboard.core.ModelStore
import com.velleto.whistlekeyboard.core.PackStore
import com.velleto.whistlekeyboard.core.Settings
import com.velleto.whistlekeyboard.engine.Translators
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Process-wide singletons: settings, the on-disk model and pack stores, the
 * download pipeline, dictation and history.
 */
class WhistleApp : Application() {

    lateinit var settings: Settings
        private set
    lateinit var models: ModelStore
        private set
    lateinit var packs: PackStore
        private set
    lateinit var translators: Translators
        private set

    /**
     * Main-dispatcher scope handed to Downloads; the SupervisorJob keeps one failed child
     * coroutine from cancelling the others.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    lateinit var downloads: Downloads
        private set
    lateinit var dictation: DictationController
        private set

    lateinit var history: History
        private set

    override fun onCreate() {
        super.onCreate()
        val prefs = getSharedPreferences("whistle", MODE_PRIVATE)
        settings = Settings(object : KeyValueStore {
            override fun getString(key: String) = prefs.getString(key, null)
            // A null value removes the key, so getString returns null for it again; edits are
            // applied asynchronously.
            override fun putString(key: String, value: String?) {
                prefs.edit().apply {
                    if (value == null) remove(key) else putString(key, value)
                }.apply()
            }
        })
        models = ModelStore(File(filesDir, "models"))
        packs = PackStore(File(filesDir, "packs"))
        translators = Translators(packs)
        // Downloads receives translators as well as both stores, so those three must be created
        // before this line.
        downloads = Downloads(scope, cacheDir, models, packs, translators)
        dictation = DictationController(this, settings, models, translators)
        history = History(File(filesDir, "history.json"))
    }

    @Deprecated("Deprecated in Java")
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Loaded translators are dropped under memory pressure.
        if (level >= TRIM_MEMORY_BACKGROUND) translators.clear()
    }

    companion object {
        /**
         * Casts the application context, which throws ClassCastException if the application object
         * is not a WhistleApp.
         */
        fun from(context: Context): WhistleApp = context.applicationContext as WhistleApp
    }
}
