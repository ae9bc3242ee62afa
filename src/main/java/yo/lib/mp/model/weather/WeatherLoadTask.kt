package yo.lib.mp.model.weather

import rs.lib.mp.RsError
import rs.lib.mp.task.ThreadTask
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/**
 * Loads the weather of a request from the weather server in the background into
 * [WeatherManager.getCache]; a fresh cached answer is kept unless the request forces an update.
 */
class WeatherLoadTask(private val request: WeatherRequest) : ThreadTask() {
    @JvmField
    var record: WeatherCacheRecord? = null

    fun getRequest() = request

    override fun doRun() {
        val cached = WeatherManager.getCache().getRecord(request, false)
        if (cached != null && cached.isUpdated() && !request.forceUpdate) {
            record = cached
            return
        }
        try {
            record = WeatherManager.download(request)
        } catch (e: Exception) {
            cached?.error = e.toString()
            errorFinish(RsError("loadError", "Weather load failed", e.toString()))
        }
    }

    override fun toString() = "WeatherLoadTask($request)"
}
