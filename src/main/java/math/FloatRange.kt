package math

import c4.RandomSource

/** A range of floats [start, end]. */
data class FloatRange(@JvmField var start: Float, @JvmField var end: Float) {
    val length: Float
        get() = end - start

    operator fun contains(v: Float) = v in start..end
}

/** A random value in [range] (its start when the range is empty). */
fun randomInRange(range: FloatRange): Float = range.start + (RandomSource.nextDouble() * (range.end - range.start)).toFloat()
