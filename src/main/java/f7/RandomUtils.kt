/*
 * Random values within ranges.
 */
package f7

import c4.RandomSource
import math.FloatRange

object RandomUtils {
    /**
     * Adds a random fraction of b − a to a.
     */
    @JvmStatic fun randomFloat(a: Float, b: Float) = a + (RandomSource.nextDouble() * (b - a)).toFloat()
    @JvmStatic fun randomInRange(range: FloatRange) = math.randomInRange(range)
    /**
     * The conversion to Long drops the fraction.
     */
    @JvmStatic fun randomLong(range: FloatRange) = math.randomInRange(range).toLong()
}
