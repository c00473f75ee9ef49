package com.velleto.whistlekeyboard.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Streaming windowed-sinc resampler.
 *
 * Bandlimited interpolation (cutoff at the lower rate's Nyquist, Hann-tapered)
 * for accuracy; after [flush] the output sample count tracks the input duration
 * so downstream frame timing stays true. Works for any input/output ratio, in
 * either direction.
 */
class Resampler(
    val inputRate: Double,
    val outputRate: Double = Audio.TARGET_RATE,
    zeroCrossings: Int = 16,
) {
    private val step = inputRate / outputRate
    /**
     * The lower rate's Nyquist, with a 0.95 margin. Example: 48000 to 16000 gives step 3.0, cutoff
     * ≈ 0.317, halfWidth = ceil(16 / 0.317) = 51.
     */
    private val cutoff = minOf(1.0, outputRate / inputRate) * 0.95
    private val halfWidth = ceil(zeroCrossings / cutoff).toInt()

    // Rolling source-sample buffer with a virtual (input-frame) offset.
    private var buffer = FloatBuffer().apply { append(FloatArray(halfWidth)) } // lead zeros
    private var position = halfWidth.toDouble()
    private val isPassthrough = inputRate == outputRate
    private var produced = 0
    private var totalInput = 0

    init {
        require(inputRate > 0 && outputRate > 0)
    }

    /** Resamples [input] and returns the output available so far; passthrough returns [input] itself. */
    fun process(input: FloatArray): FloatArray {
        totalInput += input.size
        // Passthrough never touches the buffer, so flush has nothing to return.
        if (isPassthrough) {
            produced += input.size
            return input
        }
        buffer.append(input)
        return drain(maxOutputs = Int.MAX_VALUE)
    }

    /** Drain the tail and reset. Appends trailing zeros and drains up to the expected output length. */
    fun flush(): FloatArray {
        if (isPassthrough) return FloatArray(0)
        // Example: 48000 inputs at step 3.0 expect 16000 outputs in total.
        val expected = (totalInput / step).roundToInt()
        // halfWidth + 1 zeros let the last centers have a full right-hand window.
        buffer.append(FloatArray(halfWidth + 1))
        val tail = drain(maxOutputs = maxOf(0, expected - produced))
        buffer = FloatBuffer().apply { append(FloatArray(halfWidth)) }
        position = halfWidth.toDouble()
        produced = 0
        totalInput = 0
        return tail
    }

    private fun drain(maxOutputs: Int): FloatArray {
        val data = buffer.toArray()
        val out = FloatBuffer(1024)
        while (out.size < maxOutputs) {
            val center = floor(position).toInt()
            // The window's right edge isn't buffered yet; output resumes on the next call.
            if (center + halfWidth >= data.size) break
            out.append(floatArrayOf(sample(data, position, center)))
            position += step
        }
        produced += out.size

        // Drop consumed samples, keeping those the next window still reaches back to.
        val dropTo = floor(position).toInt() - halfWidth + 1
        if (dropTo > 0) {
            val drop = minOf(dropTo, data.size)
            buffer = FloatBuffer(data.size - drop + 1024).apply {
                append(data.copyOfRange(drop, data.size))
            }
            position -= drop
        }
        return out.toArray()
    }

    private fun sample(data: FloatArray, t: Double, center: Int): Float {
        var total = 0.0
        for (i in (center - halfWidth + 1)..(center + halfWidth)) {
            val offset = t - i
            val scaled = offset / halfWidth
            if (abs(scaled) >= 1.0) continue // Hann window is zero at the edge and beyond
            val window = 0.5 + 0.5 * cos(PI * scaled)
            // Multiplying by cutoff keeps unity gain when the passband is narrowed.
            total += data[i].toDouble() * cutoff * sinc(cutoff * offset) * window
        }
        return total.toFloat()
    }

    private fun sinc(x: Double): Double {
        if (abs(x) < 1e-9) return 1.0
        val px = PI * x
        return sin(px) / px
    }
}
