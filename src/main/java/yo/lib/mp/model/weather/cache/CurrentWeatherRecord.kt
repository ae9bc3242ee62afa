/*
 * Holds the cached current conditions for one request, one MomentWeather read from and written to
 * the record's "weather" JSON object on top of the base record's times.
 */
package yo.lib.mp.model.weather.cache

import org.json.JSONObject
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherRequest

class CurrentWeatherRecord(request: WeatherRequest) : WeatherCacheRecord(request) {
    @JvmField
    val weather = MomentWeather()

    override fun readJson(json: JSONObject) {
        // Taken before super.readJson, so an answer without "weather" throws before the record's
        // times and loaded flag change.
        val w = json.getJSONObject("weather")
        super.readJson(json)
        weather.readJson(w)
        if (weather.providerId == null) weather.providerId = request.getProviderId()
        // This relies on super.readJson having set downloadTime, so a weather without its own
        // update time counts as updated when it was downloaded.
        if (weather.updateTime == 0L) weather.updateTime = downloadTime
    }

    override fun writeJson(json: JSONObject) {
        super.writeJson(json)
        json.put("weather", weather.writeJson())
    }
}
