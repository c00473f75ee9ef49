package com.velleto.whistlekeyboard.core

import kotlin.math.log10
import kotlin.math.sqrt

/** Level metering and resampling to 16 kHz. */
object Audio {
    const val TARGET_RATE = 16_000.0

    /** Root mean square, the level the meter is driven by. */
    fun rms(samples: FloatArray, count: Int = samples.size): Float {
        // An empty range returns 0 instead of dividing by zero.
        if (count == 0) return 0f
        var sum = 0.0
        for (i in 0 until count) {
            val v = samples[i]
            sum += (v * v).toDouble()
        }
        return sqrt(sum / count).toFloat()
    }

    /** Map RMS (-∞..0 dBFS) onto a 0..1 bar-meter value over a 50 dB range. */
    fun meterLevel(rms: Float): Float {
        if (rms <= 0f) return 0f
        val db = 20f * log10(rms)
        // For example, rms 0.1 gives -20 dB and a level of 0.6. Anything below -50 dB clamps to 0.
        return ((db + 50f) / 50f).coerceIn(0f, 1f)
    }

    /** Mono [samples] at [rate] → 16 kHz samples. */
    fun resampleTo16k(samples: FloatArray, rate: Double): FloatArray {
        // Each call uses a fresh Resampler, so no state carries between calls.
        val res = Resampler(rate)
        return res.process(samples) + res.flush()
    }
}
