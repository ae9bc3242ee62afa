package yo.lib.mp.model.weather

import org.json.JSONObject
import yo.lib.mp.model.repository.Options
import yo.lib.mp.model.server.YoServer
import yo.lib.mp.model.server.ServerSettings
import yo.lib.mp.model.weather.cache.WeatherCache
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Weather providers, the one chosen for current weather and for the forecast (kept in options.json
 * under "weather"), the cache of the server's answers, and the download of one request.
 */
object WeatherManager {
    const val DEFAULT_CURRENT_PROVIDER = "metar"
    const val DEFAULT_FORECAST_PROVIDER = "foreca"

    /** Provider id to its name; the first of each pair is the short name. */
    @JvmField
    val PROVIDERS = linkedMapOf(
        "metar" to arrayOf("METAR", "Airport weather stations (METAR)"),
        "foreca" to arrayOf("Foreca", "Foreca"),
        "yrno" to arrayOf("Yr.no", "Norwegian Meteorological Institute (Yr.no)"),
        "nws" to arrayOf("NWS", "US National Weather Service"),
        "owm" to arrayOf("OWM", "OpenWeatherMap")
    )

    private val cache = WeatherCache()
    @JvmField
    val userWeather = UserWeather()
    @JvmField
    var firstHomeProviderIsDefault = false

    @JvmStatic
    fun getCache(): WeatherCache = cache

    private fun optionsJson(): JSONObject? = try {
        Options.read.json
    } catch (e: IllegalStateException) {
        null
    }

    /** The provider the user chose for the kind, or null for the default. */
    @JvmStatic
    fun getProviderId(kind: String): String? = optionsJson()?.optJSONObject("weather")?.optString("${kind}ProviderId", "")?.ifEmpty { null }

    @JvmStatic
    fun setProviderId(kind: String, providerId: String?) {
        val json = optionsJson() ?: return
        val weather = json.optJSONObject("weather") ?: JSONObject().also { json.put("weather", it) }
        if (providerId.isNullOrEmpty()) weather.remove("${kind}ProviderId") else weather.put("${kind}ProviderId", providerId)
        Options.write.apply()
    }

    @JvmStatic
    fun resolveProviderId(kind: String): String = getProviderId(kind)
        ?: if (kind == WeatherRequest.FORECAST) DEFAULT_FORECAST_PROVIDER else DEFAULT_CURRENT_PROVIDER

    @JvmStatic
    fun getProviderName(providerId: String?): String? = PROVIDERS[providerId]?.get(1)

    @JvmStatic
    fun getShortProviderName(providerId: String?): String? = PROVIDERS[providerId]?.get(0)

    /** Asks the weather server (blocking) and puts its answer in the cache. */
    @JvmStatic
    fun download(request: WeatherRequest): WeatherCacheRecord {
        val url = YoServer.buildUrl("weather", mapOf(
            "location" to request.locationId, "request" to request.requestKind,
            "provider" to request.getProviderId(), "client_item" to request.clientItem
        ))
        return cache.putAnswer(request, JSONObject(ServerSettings.get(url)))
    }
}
