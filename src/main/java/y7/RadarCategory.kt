package y7

/** The radar map region a location belongs to; [id] is passed to the radar page. */
enum class RadarCategory(val id: Int) {
    OTHER(0), UNITED_STATES(1), EU(2), JAPAN(3), AUSTRALIA(4)
}
