/*
 * Maps a MomentWeather to a WeatherIcon frame index. Thunder wins over everything; then any
 * precipitation gives a rain, snow or hail icon scaled by intensity. Otherwise the cloud cover
 * gives a day or night frame.
 */
package yo.lib.mp.model.weather.icon

import yo.lib.mp.model.weather.MomentWeather

/** Chooses the icon frame for a weather: thunder, then precipitation by kind and intensity, then clouds. */
class WeatherIconPicker {
    fun pickForDayTime(weather: MomentWeather, isNight: Boolean): Int {
        // -1 means no weather at all, distinct from UNSUPPORTED (-2), which means unknown clouds.
        if (!weather.have) return -1
        val p = weather.sky.precipitation
        if (p.isThunder) return WeatherIcon.THUNDERSTORM
        if (p.isPrecipitating()) {
            // The offset from the light frame: heavy snow gives LIGHT_SNOW + 2, which is
            // HEAVY_SNOW; an unknown or null intensity counts as regular.
            val k = when (p.intensity) { "light" -> 0; "heavy" -> 2; else -> 1 }
            // Hail has a single frame whatever its intensity, and any mode other than snow or hail
            // is drawn as rain.
            return when (p.mode) {
                "snow" -> WeatherIcon.LIGHT_SNOW + k
                "hail" -> WeatherIcon.HAIL
                else -> WeatherIcon.LIGHT_RAIN + k
            }
        }
        // Each night frame directly follows its day frame, so adding 1 selects it.
        val n = if (isNight) 1 else 0
        return when (weather.sky.clouds.value) {
            null -> WeatherIcon.UNSUPPORTED
            "clear" -> WeatherIcon.CLEAR_DAY + n
            "fair" -> WeatherIcon.FAIR_DAY + n
            "partlyCloudy" -> WeatherIcon.PARTLY_CLOUDY_DAY + n
            "mostlyCloudy" -> WeatherIcon.MOSTLY_CLOUDY_DAY + n
            else -> WeatherIcon.OVERCAST
        }
    }

    fun dispose() {}
}
