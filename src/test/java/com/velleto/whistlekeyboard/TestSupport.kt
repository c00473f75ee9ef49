package com.velleto.whistlekeyboard

import android.app.Activity
import android.inputmethodservice.InputMethodService
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.velleto.whistlekeyboard.app.DownloadState
import com.velleto.whistlekeyboard.app.WhistleApp
import com.velleto.whistlekeyboard.core.ModelStore
import com.velleto.whistlekeyboard.core.TranslationPack
import com.velleto.whistlekeyboard.ime.WhistleIme
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowAudioRecord

fun whistleApp(): WhistleApp = ApplicationProvider.getApplicationContext()

/** Polls [condition] until it holds, failing after [millis]. */
fun await(millis: Long = 10_000, what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + millis
    while (!condition()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        Thread.sleep(5)
    }
}

/** A model file of the pinned size: what the app checks before dictating (the hash only on install). */
fun installModel(app: WhistleApp) {
    app.models.directory.mkdirs()
    RandomAccessFile(app.models.modelFile, "rw").use { it.setLength(ModelStore.SIZE) }
}

fun tone(hz: Double, seconds: Double, amplitude: Float = 0.5f) =
    FloatArray((seconds * 16_000).toInt()) { amplitude * sin(2 * PI * hz * it / 16_000).toFloat() }

fun silence(seconds: Double) = FloatArray((seconds * 16_000).toInt())

/** Feeds the microphone stand-in [audio], then nothing. Returns a check that all of it was read. */
fun feedMicrophone(audio: FloatArray): () -> Boolean {
    var position = 0
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInFloatArray(buffer: FloatArray, offset: Int, size: Int, blocking: Boolean): Int {
            val count = minOf(size, audio.size - position)
            if (count <= 0) Thread.sleep(5)
            if (count <= 0) return 0
            audio.copyInto(buffer, offset, position, position + count)
            position += count
            return count
        }
    })
    return { position == audio.size }
}

/** A language pack archive: one root folder holding model/model.bin as a word list and the sentencepiece model. */
fun packZip(words: Map<String, String>, vararg extra: Pair<String, String>): ByteArray {
    val bytes = ByteArrayOutputStream()
    ZipOutputStream(bytes).use { zip ->
        val entries = listOf(
            "pack/model/model.bin" to words.entries.joinToString("\n") { "${it.key}\t${it.value}" },
            "pack/sentencepiece.model" to "spm",
        ) + extra
        for ((name, text) in entries) {
            zip.putNextEntry(ZipEntry(name))
            zip.write(text.toByteArray())
            zip.closeEntry()
        }
    }
    return bytes.toByteArray()
}

/** Text that barely compresses, to give an archive some size. */
fun noise(length: Int) = java.util.Random(1).let { random -> String(CharArray(length) { 'a' + random.nextInt(26) }) }

fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** Serves files from 127.0.0.1; a body is sent in small pieces, [delayMs] apart. */
object PackServer {
    private val files = mutableMapOf<String, ByteArray>()
    var delayMs = 0L
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                runCatching {
                    exchange.responseBody.use { out ->
                        body.asList().chunked(64 * 1024).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(delayMs) }
                    }
                }
            }
            exchange.close()
        }
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        start()
    }

    /** A pack for [from]→[to] served at its own path; size and checksum are the zip's unless given. */
    fun pack(from: String, to: String, zip: ByteArray, size: Long = zip.size.toLong(), sha: String = sha256(zip)): TranslationPack {
        files["/${from}_$to.zip"] = zip
        return TranslationPack(from, to, "http://127.0.0.1:${server.address.port}/${from}_$to.zip", size, sha)
    }
}

fun awaitState(app: WhistleApp, id: String, done: (DownloadState) -> Boolean): DownloadState {
    await(what = "download $id") { done(app.downloads.state(id)) }
    return app.downloads.state(id)
}

/** Installs a pack through the app's own downloads, as the Download button does. */
fun installPack(app: WhistleApp, from: String, to: String, words: Map<String, String>) {
    app.downloads.download(PackServer.pack(from, to, packZip(words)))
    awaitState(app, "${from}_$to") { it == DownloadState.Installed || it is DownloadState.Failed }
        .let { assertTrue("$from→$to: $it", it == DownloadState.Installed) }
}

fun packDir(app: WhistleApp, from: String, to: String) = File(app.filesDir, "packs/${from}_$to")

/**
 * The system's part of showing a keyboard: a text field in [activity], focused and bound to [ime],
 * with the keyboard's input view below it. Key events the keyboard sends reach the focused field,
 * as the view system delivers them.
 */
fun showKeyboard(ime: WhistleIme, activity: Activity, inputType: Int = EditorInfo.TYPE_CLASS_TEXT, imeOptions: Int = 0): EditText {
    val field = EditText(activity).apply { this.inputType = inputType; this.imeOptions = imeOptions }
    val keyboard = ime.onCreateInputView()
    (keyboard.parent as? ViewGroup)?.removeView(keyboard)
    activity.setContentView(LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(field)
        addView(keyboard)
    })
    field.requestFocus()
    val info = EditorInfo()
    val connection = object : InputConnectionWrapper(field.onCreateInputConnection(info), true) {
        override fun sendKeyEvent(event: KeyEvent) = field.dispatchKeyEvent(event)
    }
    InputMethodService::class.java
        .getDeclaredMethod("doStartInput", InputConnection::class.java, EditorInfo::class.java, Boolean::class.javaPrimitiveType)
        .apply { isAccessible = true }
        .invoke(ime, connection, info, false)
    ime.onStartInputView(info, false)
    return field
}
