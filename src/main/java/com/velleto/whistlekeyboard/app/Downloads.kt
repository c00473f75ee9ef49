/*
 * Keeps one DownloadState per id (the model and each catalog pack) in a state flow, and fetches
 * files over HTTP into the cache directory on the IO dispatcher before handing each finished file
 * to its install callback. refresh() matches the states to what the stores report as installed,
 * leaving downloading and installing entries alone. start() registers at most one active job per
 * id under the jobs lock, and cancel() removes and cancels it. Each job moves from Downloading to
 * Installing to Installed, or ends as Failed.
 */
package com.velleto.whistlekeyboard.app

import com.velleto.whistlekeyboard.core.ModelStore
import com.velleto.whistlekeyboard.core.PackInstaller
import com.velleto.whistlekeyboard.core.PackStore
import com.velleto.whistlekeyboard.core.TranslationCatalog
import com.velleto.whistlekeyboard.core.TranslationPack
import com.velleto.whistlekeyboard.engine.Translators

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Fetches the .cact model and the .argosmodel packs from the network and hands them to their
 * installers.
 */
class Downloads(
    private val scope: CoroutineScope,
    internal val cacheDir: File,
    private val models: ModelStore,
    private val packs: PackStore,
    private val translators: Translators,
) {
    private val _states = MutableStateFlow<Map<String, DownloadState>>(emptyMap())
    val states: StateFlow<Map<String, DownloadState>> = _states.asStateFlow()

    /** The state of one download by id; unknown ids are missing. */
    fun state(id: String): DownloadState = _states.value[id] ?: DownloadState.Missing

    /**
     * Runs at construction, so states reflects files already on disk before any download starts.
     */
    init {
        refresh()
    }

    fun refresh() {
        // update may run this lambda again on contention, so it builds only from the map it is
        // given, not from the current value.
        _states.update { known ->
            // Anything mid-flight is not ours to overwrite.
            val refreshed = known.toMutableMap()
            // A Failed entry becomes Installed only when files are present, so its message
            // survives a refresh that finds nothing; other entries, including ids never seen,
            // become Installed or Missing.
            fun refreshEntry(id: String, present: Boolean) {
                when (known[id]) {
                    is DownloadState.Downloading, is DownloadState.Installing -> Unit
                    is DownloadState.Failed -> if (present) refreshed[id] = DownloadState.Installed
                    else -> refreshed[id] = if (present) DownloadState.Installed else DownloadState.Missing
                }
            }
            refreshEntry(MODEL_ID, models.isInstalled)
            for (pack in TranslationCatalog.packs) refreshEntry(pack.id, packs.isInstalled(pack))
            refreshed
        }
    }

    // --- Downloads ---

    /** The dictation model, always one fixed revision. */
    fun downloadModel() {
        start(MODEL_ID, ModelStore.URL, ModelStore.SIZE) { file -> models.install(file) }
    }

    /** A translation pack. Any loaded translator for it is unloaded before installing. */
    fun download(pack: TranslationPack) {
        start(pack.id, pack.url, pack.size) { file ->
            translators.unload(pack)
            PackInstaller.install(file, pack, packs)
        }
    }

    // --- Control ---

    /** Stops the download and marks it missing. */
    fun cancel(id: String) {
        // Removing under the lock lets a new download of the same id start at once, even before
        // the old job has wound down.
        val job = synchronized(jobs) { jobs.remove(id) }
        job?.cancel()
        set(id, DownloadState.Missing)
    }

    /** Unloads first, then removes the pack's files. */
    fun delete(pack: TranslationPack) {
        translators.unload(pack)
        packs.delete(pack)
        set(pack.id, DownloadState.Missing)
    }

    // --- Internals ---

    internal val jobs = mutableMapOf<String, Job>()

    /**
     * Replaces only this id's entry through update, so progress writes from jobs and calls from
     * the UI don't drop each other's changes.
     */
    internal fun set(id: String, state: DownloadState) = _states.update { it + (id to state) }

    private fun start(
        id: String,
        url: String,
        expectedBytes: Long,
        install: (File) -> Unit,
    ) {
        synchronized(jobs) {
            // A second request for an id whose job is still active is ignored; a finished or
            // cancelled job is simply replaced.
            if (jobs[id]?.isActive == true) return
            set(id, DownloadState.Downloading(0.0))
            jobs[id] = scope.launch(Dispatchers.IO) {
                // The part file is named by id, so the model and packs can download side by side.
                val file = File(cacheDir, "$id.part")
                try {
                    fetch(url, file, expectedBytes) { fraction -> set(id, DownloadState.Downloading(fraction)) }
                    set(id, DownloadState.Installing)
                    install(file)
                    set(id, DownloadState.Installed)
                } catch (cancelled: CancellationException) {
                    // Rethrown so a cancelled job ends as cancelled and is never reported as
                    // Failed.
                    throw cancelled
                } catch (error: Exception) {
                    set(id, DownloadState.Failed(error.message ?: "The download failed."))
                } finally {
                    // Deleted on success, failure and cancellation alike, so install has to finish
                    // with the file before it returns.
                    file.delete()
                }
            }
        }
    }

    /** Streams to disk rather than memory. */
    internal suspend fun fetch(
        url: String,
        to: File,
        expectedBytes: Long,
        progress: (Double) -> Unit,
    ) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 20_000
        connection.readTimeout = 30_000
        connection.setRequestProperty("User-Agent", "WhistleKeyboard-Android")
        try {
            val status = connection.responseCode
            // Checked after redirects are followed; the status number ends up in the Failed
            // message.
            if (status !in 200..299) throw IOException("The server answered $status.")
            connection.inputStream.use { input ->
                FileOutputStream(to).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var written = 0L
                    var reported = 0L
                    while (true) {
                        // Cancellation is noticed only between reads; a blocked read is bounded by
                        // the 30-second read timeout.
                        coroutineContext.ensureActive()
                        val bytes = input.read(buffer)
                        if (bytes < 0) break
                        output.write(buffer, 0, bytes)
                        written += bytes
                        // Anything larger than the expected size is refused.
                        if (written > expectedBytes) throw IOException("The download is larger than expected.")
                        // Reports once more than 1 MiB (1,048,576 bytes) has arrived since the
                        // last report; with full 64 KiB reads, the 17th read (1,114,112 bytes) is
                        // the first to report. The fraction never exceeds 1.0, because an
                        // oversized stream throws first, and no report is made at the end.
                        if (written - reported > 1 shl 20) {
                            reported = written
                            progress(written.toDouble() / expectedBytes)
                        }
                    }
                }
            }
        } finally {
            // Runs even when the status check or the copy throws.
            connection.disconnect()
        }
    }

    companion object {
        const val MODEL_ID = "whistle"
    }
}
