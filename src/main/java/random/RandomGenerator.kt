package random

import java.util.Random

/** The program's source of random numbers (one seeded generator, replaceable in tests). */
class RandomGenerator(seed: Long = System.nanoTime()) {
    private val random = Random(seed)

    /** A number in [0, 1). */
    fun getRandomNumber(): Double = random.nextDouble()

    companion object {
        @JvmStatic
        var instance = RandomGenerator()
    }
}
