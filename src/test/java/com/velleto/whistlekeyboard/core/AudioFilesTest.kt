/*
 * Tests WavFile parsing down to mono float samples, the Audio helpers for resampling to 16 kHz and
 * metering, and the streaming Resampler. WAV input is built in memory by wav, so each test
 * controls the format fields, any extra chunks and truncation exactly. Parsing errors are checked
 * by message through expectFormat.
 */
package com.velleto.whistlekeyboard.core

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** WAV files to mono samples, resampling to 16 kHz, metering. */
class AudioFilesTest {
    /**
     * Builds a RIFF/WAVE file. The 16-byte fmt chunk holds format, channels, rate, byte rate (rate
     * × channels × bits / 8) and block align (channels × bits / 8); for 16 kHz mono 16-bit these
     * are 32,000 and 2.
     */
    private fun wav(format: Int, channels: Int, rate: Int, bits: Int, frames: ByteArray, vararg chunks: Pair<String, ByteArray>): ByteArray {
        val fmt = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(format.toShort()).putShort(channels.toShort()).putInt(rate)
            .putInt(rate * channels * bits / 8).putShort((channels * bits / 8).toShort()).putShort(bits.toShort()).array()
        // Extra chunks sit between fmt and data, so the reader has to skip them to reach the
        // samples.
        val all = listOf("fmt " to fmt) + chunks + ("data" to frames)
        // Each chunk is its id, a little-endian size and its data, plus one pad byte when the size
        // is odd. A 5-byte LIST chunk takes 6 bytes but still declares 5.
        val body = all.fold(ByteArray(0)) { acc, (id, data) ->
            acc + id.toByteArray() + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.size).array() +
                data + ByteArray(data.size and 1)
        }
        // The RIFF size counts the 4 bytes of "WAVE" plus every chunk.
        return "RIFF".toByteArray() + ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(4 + body.size).array() + "WAVE".toByteArray() + body
    }

    private fun shorts(vararg v: Int) = ByteBuffer.allocate(v.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putShort(it.toShort()) } }.array()
    private fun floats(vararg v: Float) = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { v.forEach { putFloat(it) } }.array()

    @Test fun readsPcmAndFloatWavsToMono() {
        val file = File.createTempFile("mono", ".wav").apply { deleteOnExit() }
        // 16384 / 32768 gives 0.5 and -32768 gives -1, so 16-bit samples are scaled by 32768.
        file.writeBytes(wav(1, 1, 16_000, 16, shorts(16384, -32768, 0)))
        val mono = WavFile.read(file)
        assertEquals(16_000.0, mono.sampleRate, 0.0)
        assertArrayEquals(floatArrayOf(0.5f, -1f, 0f), mono.samples, 0f)

        // Stereo float frames average to mono; an odd-sized chunk before data is skipped with its pad byte.
        file.writeBytes(wav(3, 2, 48_000, 32, floats(0.5f, -0.5f, 1f, 0f), "LIST" to ByteArray(5)))
        val stereo = WavFile.read(file)
        assertEquals(48_000.0, stereo.sampleRate, 0.0)
        // The stereo frames (0.5, -0.5) and (1, 0) average to 0 and 0.5.
        assertArrayEquals(floatArrayOf(0f, 0.5f), stereo.samples, 0f)
    }

    @Test fun wavFormatErrors() {
        // Four bytes hold only "RIFF", too few for a WAV header.
        expectFormat("not a WAV file") { WavFile.parse("RIFF".toByteArray()) }
        // 8-bit PCM is refused, and the message gives the format and bit depth as 1/8.
        expectFormat("unsupported format 1/8") { WavFile.parse(wav(1, 1, 8000, 8, ByteArray(4))) }
        // 12 bytes of RIFF header, 8 of chunk header and 16 of fmt make 36, so the cut leaves no
        // data chunk.
        expectFormat("missing data chunk") { WavFile.parse(wav(1, 1, 8000, 16, ByteArray(0)).copyOf(36)) }
    }

    private fun expectFormat(message: String, block: () -> Unit) {
        try {
            block()
            // An AssertionError is not a FormatException, so it escapes the catch and fails the
            // test.
            throw AssertionError("no FormatException")
        } catch (e: WavFile.FormatException) {
            assertEquals(message, e.message)
        }
    }

    @Test fun resamplesFortyEightKilohertzToSixteen() {
        val second = FloatArray(48_000) { kotlin.math.sin(2 * Math.PI * 440 * it / 48_000).toFloat() }
        // One second of a 440 Hz sine at 48 kHz must come out as exactly 16,000 samples.
        val out = Audio.resampleTo16k(second, 48_000.0)
        assertEquals(16_000, out.size)
        // The tone survives: its level in the middle matches a sine's RMS.
        assertEquals(0.707f, Audio.rms(out.copyOfRange(4000, 12_000)), 0.01f)
        assertEquals(0.6f, Audio.meterLevel(0.1f), 0.001f)
        assertEquals(0f, Audio.meterLevel(0f), 0f)
    }

    @Test fun resamplerOutputTracksInputDuration() {
        // Streamed in uneven pieces, 44.1 kHz still comes out at one second of 16 kHz after flush.
        val resampler = Resampler(44_100.0)
        // 1000 + 20,000 + 23,100 is 44,100 samples, one second, so all process outputs plus the
        // flush must add up to 16,000.
        val total = listOf(1000, 20_000, 23_100).sumOf { resampler.process(FloatArray(it)).size } + resampler.flush().size
        assertEquals(16_000, total)
        // Upsampling and passthrough too.
        assertEquals(16_000, Audio.resampleTo16k(FloatArray(8000), 8000.0).size)
        val same = FloatArray(10)
        // assertEquals compares these arrays by reference, so at 16 kHz process must return the
        // very array it was given.
        assertEquals(same, Resampler(16_000.0).process(same))
    }
}
