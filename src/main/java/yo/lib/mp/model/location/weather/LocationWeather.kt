/*
 * Binds a location's current weather and forecast to one id: a new id clears both parts, sets the
 * id and shows their cached answers, and loadWeather asks both parts to load.
 */
package yo.lib.mp.model.location.weather

/** The current weather and the forecast of one location. */
class LocationWeather {
    @JvmField
    val current = CurrentWeather()
    @JvmField
    val forecast = ForecastWeather()

    fun setLocationId(id: String?, timeZone: Float) {
        forecast.timeZone = timeZone
        // The forecast's time zone is set before this check, so a new zone takes effect even when
        // the id is unchanged.
        if (id == current.locationId) return
        for (part in listOf(current, forecast)) {
            part.clear()
            part.locationId = id
            part.readCache()
        }
    }

    fun loadWeather(force: Boolean) {
        current.loadWeather(force)
        forecast.loadWeather(force)
    }
}
