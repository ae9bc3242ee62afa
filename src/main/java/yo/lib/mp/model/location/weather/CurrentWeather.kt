package yo.lib.mp.model.location.weather

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * One kind of weather of a location ("current" or "forecast"): loads it through the cache and
 * tells [onChange] when a new answer is taken.
 */
abstract class LocationWeatherPart(@JvmField val kind: String) {
    @JvmField
    val onChange = EventSignal<Event>()
    var locationId: String? = null
        internal set
    var loadTask: WeatherLoadTask? = null
        private set
    /** GMT time of the answer shown; 0 when there is none. */
    var downloadGmt = 0L
        protected set
    var expireGmt = 0L
        protected set
    private var lastResponseProviderId: String? = null

    fun getLastResponseProviderId() = lastResponseProviderId

    fun isExpired(now: Long = System.currentTimeMillis()) = downloadGmt == 0L || now >= expireGmt

    /** Loads the weather; with [force] the server is asked even when the cache is fresh. */
    @JvmOverloads
    fun loadWeather(force: Boolean, background: Boolean = false, manual: Boolean = false) {
        val id = locationId ?: return
        if (loadTask?.isRunning == true && !force) return
        val request = WeatherRequest(id, kind)
        request.forceUpdate = force || manual
        request.clientItem = if (background) "background" else "app"
        val task = WeatherLoadTask(request)
        val previous = loadTask
        loadTask = task
        previous?.let { p -> p.threadController.execute { p.cancel() } }
        task.onFinishSignal.add {
            if (loadTask !== task) return@add
            loadTask = null
            task.record?.let { if (it.isWeatherLoaded && locationId == id) take(it) }
        }
        task.start()
    }

    /** Shows the cached answer for the location, if any. */
    fun readCache() {
        val id = locationId ?: return
        WeatherManager.getCache().getRecord(WeatherRequest(id, kind), false)?.let { if (it.isWeatherLoaded) take(it) }
    }

    internal open fun take(record: WeatherCacheRecord) {
        downloadGmt = record.downloadTime
        expireGmt = record.expireTime
        lastResponseProviderId = record.request.getProviderId()
        onChange.dispatch(Event("change").also { it.target = this })
    }

    internal open fun clear() {
        loadTask?.cancel()
        loadTask = null
        downloadGmt = 0
        expireGmt = 0
        lastResponseProviderId = null
    }
}

class CurrentWeather : LocationWeatherPart(WeatherRequest.CURRENT) {
    @JvmField
    val weather = MomentWeather()

    override fun take(record: WeatherCacheRecord) {
        weather.setContent((record as CurrentWeatherRecord).weather)
        super.take(record)
    }

    override fun clear() {
        super.clear()
        weather.clear()
    }
}
