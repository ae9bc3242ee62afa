package yo.lib.mp.model.weather.cache

import org.json.JSONObject
import yo.lib.mp.model.weather.WeatherRequest

/**
 * The last answer of the weather server for one request: when it was downloaded and until when it
 * is fresh. A record past [expireTime] is still shown, marked expired, until a new answer comes.
 */
abstract class WeatherCacheRecord(@JvmField val request: WeatherRequest) {
    @JvmField
    var isWeatherLoaded = false
    @JvmField
    var downloadTime = 0L
    @JvmField
    var expireTime = 0L
    @JvmField
    var error: String? = null

    fun isExpired(now: Long = System.currentTimeMillis()) = now >= expireTime

    /** Loaded and not expired. */
    fun isUpdated(): Boolean = isWeatherLoaded && !isExpired()

    /** Takes the server's answer; throws on a malformed one. */
    open fun readJson(json: JSONObject) {
        downloadTime = json.getLong("downloadTime")
        expireTime = json.optLong("expireTime", downloadTime + WeatherCache.defaultMaxAgeMs(request.requestKind))
        isWeatherLoaded = true
        error = null
    }

    open fun writeJson(json: JSONObject) {
        json.put("location", request.locationId).put("request", request.requestKind).put("provider", request.getProviderId())
        json.put("downloadTime", downloadTime).put("expireTime", expireTime)
    }
}
