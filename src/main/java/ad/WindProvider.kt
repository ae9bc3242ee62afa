package ad

/** Gives the wind speed (m/s) that wind sounds and animations follow. */
fun interface WindProvider {
    fun getSpeed(): Float
}
