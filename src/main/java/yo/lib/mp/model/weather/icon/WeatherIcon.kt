package yo.lib.mp.model.weather.icon

/** Frame indices of the weather icon set (the order of the frames in the UI atlas's weather icons). */
object WeatherIcon {
    const val UNSUPPORTED = -2
    const val CLEAR_DAY = 0
    const val CLEAR_NIGHT = 1
    const val FAIR_DAY = 2
    const val FAIR_NIGHT = 3
    const val PARTLY_CLOUDY_DAY = 4
    const val PARTLY_CLOUDY_NIGHT = 5
    const val MOSTLY_CLOUDY_DAY = 6
    const val MOSTLY_CLOUDY_NIGHT = 7
    const val OVERCAST = 8
    const val LIGHT_RAIN = 9
    const val RAIN = 10
    const val HEAVY_RAIN = 11
    const val LIGHT_SNOW = 12
    const val SNOW = 13
    const val HEAVY_SNOW = 14
    const val HAIL = 15
    const val THUNDERSTORM = 16
    const val PRECIPITATION_CLOUD = 17
    const val THUNDERSTORM_CLOUD = 18
    const val COUNT = 19

    @JvmStatic
    fun isPrecipitation(i: Int) = i in LIGHT_RAIN..HAIL

    /** How much an icon matters when icons overlap: thunder > heavy > regular > light precipitation > clouds > clear; 0: unknown. */
    fun getImportanceIndex(icon: Int): Int = when (icon) {
        THUNDERSTORM -> 9
        HEAVY_RAIN, HEAVY_SNOW, HAIL -> 8
        RAIN, SNOW -> 7
        LIGHT_RAIN, LIGHT_SNOW -> 6
        OVERCAST -> 5
        MOSTLY_CLOUDY_DAY, MOSTLY_CLOUDY_NIGHT -> 4
        PARTLY_CLOUDY_DAY, PARTLY_CLOUDY_NIGHT -> 3
        FAIR_DAY, FAIR_NIGHT -> 2
        CLEAR_DAY, CLEAR_NIGHT -> 1
        else -> 0
    }
}
