package yo.lib.mp.model.location.weather

/** Which weather of a location changed. */
class LocationWeatherDelta {
    /** The whole weather changed (a new location). */
    @JvmField
    var all = false
    @JvmField
    var current = false
    @JvmField
    var forecast = false
}
