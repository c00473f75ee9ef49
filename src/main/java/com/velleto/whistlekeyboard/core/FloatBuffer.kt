package com.velleto.whistlekeyboard.core

/** Append-only float accumulator with amortized growth. [toArray] copies
 * the filled prefix. */
class FloatBuffer(capacity: Int = 16_000) {
    private var data = FloatArray(capacity)
    var size = 0
        private set

    /**
     * count must not exceed samples.size.
     */
    fun append(samples: FloatArray, count: Int = samples.size) {
        if (size + count > data.size) {
            // Grows at least twofold: capacity 16,000 with size 10,000 and count 20,000 becomes
            // 32,000.
            data = data.copyOf(maxOf(size + count, data.size * 2))
        }
        System.arraycopy(samples, 0, data, size, count)
        size += count
    }

    fun toArray(): FloatArray = data.copyOf(size)
}
