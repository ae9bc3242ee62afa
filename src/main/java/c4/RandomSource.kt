package c4

import kotlin.random.Random

/** The program's random numbers; tests may put a seeded [random] in. */
object RandomSource {
    @JvmStatic var random: Random = Random.Default

    /** A double in [0, 1). */
    @JvmStatic fun nextDouble() = random.nextDouble()
}
