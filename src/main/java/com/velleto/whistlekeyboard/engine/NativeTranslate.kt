package com.velleto.whistlekeyboard.engine

/**
 * JNI binding to the translation pipeline in `libwhistle.so`.
 *
 * A thin wrapper: open a pack by handle, hand it source sentences as UTF-8
 * bytes, get the translations back in the same framing. All decoder logic
 * lives in native code.
 */
internal object NativeTranslate {

    /**
     * NativeNeedle loads the same library. A repeat load from the same class loader does nothing,
     * so either object may be used first.
     */
    init {
        System.loadLibrary("whistle")
    }

    /** Open a translator pack; returns a native handle. */
    external fun open(
        modelDir: String,
        sourceSpm: String,
        targetSpm: String,
        prefix: String,
        threads: Int,
    ): Long

    /**
     * Translate [sentences] (UTF-8 bytes, lines separated by `\n`). Returns
     * the same framing for the output, one translation per input line.
     */
    external fun translate(handle: Long, sentences: ByteArray, beamSize: Int): ByteArray

    /** Close a handle from [open]. */
    external fun close(handle: Long)
}
