/*
 * Holds the weather the user reported and checks a report id against the provider's MomentWeather.
 * isIdMatchingWeather turns the id into a test on the sky: thunder, the precipitation mode, or a
 * band of cloud cover.
 */
package yo.lib.mp.model.weather

/** The weather the user reported seeing (an id of [DESCRIPTIONS]), to check against the provider's. */
class UserWeather {
    @JvmField
    var weatherId: String? = null
    @JvmField
    var reportTime = 0L

    companion object {
        @JvmField
        val DESCRIPTIONS = linkedMapOf(
            "clear" to "Clear", "partlyCloudy" to "Partly cloudy", "overcast" to "Overcast",
            "rain" to "Rain", "snow" to "Snow", "thunderstorm" to "Thunderstorm"
        )

        fun getDescriptionForId(id: String?): String? = DESCRIPTIONS[id]

        /** Whether the provider's weather shows what the user reported. */
        fun isIdMatchingWeather(id: String?, weather: MomentWeather?): Boolean {
            if (id == null || weather == null || !weather.have) return false
            val p = weather.sky.precipitation
            // Rain and snow match only without thunder and when the mode equals the id. Otherwise:
            // cover up to .25 is clear, above .25 and below 1 is partly cloudy, and 1 or more is
            // overcast; any other id also falls to the overcast test. Example: cover .5 with no
            // precipitation matches only partlyCloudy.
            return when (id) {
                "thunderstorm" -> p.isThunder
                "rain", "snow" -> p.isPrecipitating() && p.mode == id && !p.isThunder
                else -> !p.isPrecipitating() && when (id) {
                    "clear" -> weather.sky.clouds.getCover() <= .25f
                    "partlyCloudy" -> weather.sky.clouds.getCover().let { it > .25f && it < 1f }
                    else -> weather.sky.clouds.getCover() >= 1f
                }
            }
        }
    }
}
