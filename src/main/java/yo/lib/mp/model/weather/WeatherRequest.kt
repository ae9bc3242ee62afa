package yo.lib.mp.model.weather

/** What to ask the weather server: the location, "current" or "forecast", and the provider (null: default). */
class WeatherRequest(@JvmField val locationId: String, @JvmField val requestKind: String, providerId: String? = null) {
    private val providerId: String? = providerId
    /** Which part of the app asks (sent to the server for its statistics). */
    @JvmField
    var clientItem: String? = null
    /** Ask the server even when the cached weather is fresh. */
    @JvmField
    var forceUpdate = false

    fun getProviderId(): String = providerId ?: WeatherManager.resolveProviderId(requestKind)

    val cacheKey: String
        get() = "$locationId/$requestKind/${getProviderId()}"

    override fun toString() = "WeatherRequest($cacheKey, clientItem=$clientItem)"

    companion object {
        const val CURRENT = "current"
        const val FORECAST = "forecast"
    }
}
