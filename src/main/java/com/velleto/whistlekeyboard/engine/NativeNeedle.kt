package com.velleto.whistlekeyboard.engine

/**
 * JNI binding to the Needle engine in `libwhistle.so`.
 *
 * A thin wrapper: load a model, hand it PCM as floats, get the encoded result
 * back as bytes. All decoding logic lives in native code; this class only
 * marshals buffers.
 */
internal object NativeNeedle {

    /**
     * Runs on first use of this object. The external functions below cannot link until the library
     * is loaded.
     */
    init {
        System.loadLibrary("whistle")
    }

    /** Open the model at [path]. */
    external fun load(path: String)

    /** Decode [pcm] for [language]. Returns the encoded result as bytes. */
    external fun transcribe(pcm: FloatArray, language: String): ByteArray

    /** Streaming: process one buffered window. */
    external fun streamProcess(pcm: FloatArray, language: String): ByteArray

    /** Streaming: stop and return whatever is left. */
    external fun streamStop(): ByteArray
}
