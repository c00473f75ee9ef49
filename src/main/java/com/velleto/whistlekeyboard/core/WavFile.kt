/*
 * Parses RIFF/WAVE bytes into a sample rate and a mono float array by walking chunks from offset
 * 12. The fmt chunk sets format, channel count, rate and bit depth. The first data chunk is then
 * decoded and returned at once, with the channels of each frame averaged. An unsupported format,
 * or no data chunk, raises FormatException.
 */
package com.velleto.whistlekeyboard.core

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Minimal RIFF/WAVE reading.
 * Accepts PCM 16-bit and IEEE float 32-bit, mono or multi-channel — multi-channel is
 * averaged down to mono. Anything else throws.
 */
class WavFile(val sampleRate: Double, val samples: FloatArray) {

    /** A parse failure, with a file-agnostic description. */
    class FormatException(message: String) : Exception(message)

    companion object {
        @Throws(FormatException::class, IOException::class)
        fun read(file: File): WavFile = parse(file.readBytes())

        @Throws(FormatException::class)
        fun parse(bytes: ByteArray): WavFile {
            val buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            if (bytes.size < 12 || tag(bytes, 0) != "RIFF" || tag(bytes, 8) != "WAVE") {
                throw FormatException("not a WAV file")
            }

            var format = 0
            var channels = 0
            var rate = 0.0
            var bits = 0
            var offset = 12
            while (offset + 8 <= bytes.size) {
                val id = tag(bytes, offset)
                val size = buf.getInt(offset + 4)
                val body = offset + 8
                when (id) {
                    "fmt " -> {
                        // Masked to unsigned so that 0xFFFE (extensible) compares as a positive
                        // value.
                        format = buf.getShort(body).toInt() and 0xFFFF
                        channels = buf.getShort(body + 2).toInt()
                        rate = buf.getInt(body + 4).toDouble()
                        bits = buf.getShort(body + 14).toInt()
                        // WAVE_FORMAT_EXTENSIBLE wraps the real format in the first 16 bits
                        // of its SubFormat GUID.
                        if (format == 0xFFFE && size >= 26) format = buf.getShort(body + 24).toInt() and 0xFFFF
                    }
                    "data" -> {
                        // A data chunk before any fmt chunk leaves channels at 0 and is rejected
                        // here.
                        if (channels <= 0) throw FormatException("unsupported format $format/$bits")
                        // A declared size past the end of the buffer is clipped, so a truncated
                        // file still decodes the frames it has.
                        val end = minOf(bytes.size, body + size)
                        val frameBytes = channels * bits / 8
                        if (frameBytes <= 0) throw FormatException("unsupported format $format/$bits")
                        // Integer division drops a trailing partial frame; for example, 10 bytes
                        // of 16-bit stereo (4-byte frames) yield 2 frames.
                        val frames = (end - body) / frameBytes
                        val out = FloatArray(frames)
                        for (i in 0 until frames) {
                            var acc = 0f
                            for (ch in 0 until channels) {
                                val p = body + i * frameBytes + ch * bits / 8
                                acc += when {
                                    // Signed 16-bit divided by 32768 maps to [-1, 1). Format and
                                    // bit depth are checked for every sample, so an unsupported
                                    // pair throws on the first sample read.
                                    format == 1 && bits == 16 -> buf.getShort(p) / 32768f
                                    format == 3 && bits == 32 -> buf.getFloat(p)
                                    else -> throw FormatException("unsupported format $format/$bits")
                                }
                            }
                            out[i] = acc / channels
                        }
                        return WavFile(rate, out)
                    }
                }
                // An odd-sized chunk carries one pad byte: a 7-byte chunk at offset 12 moves
                // offset to 12 + 8 + 7 + 1 = 28.
                offset = body + size + (size and 1) // chunks are word-aligned
            }
            throw FormatException("missing data chunk")
        }

        private fun tag(bytes: ByteArray, offset: Int) = String(bytes, offset, 4, Charsets.US_ASCII)
    }
}
