package yo.lib.mp.model.location.weather

/** Which weather of a location changed. */
class LocationWeatherDelta {
    @JvmField
    var current = false
    @JvmField
    var forecast = false
}
