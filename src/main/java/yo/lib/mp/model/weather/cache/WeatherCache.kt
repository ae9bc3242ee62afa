/*
 * Keeps one record per request cache key in memory, creating a forecast or a current record on
 * demand, and fills it from server answers in putAnswer. Each answer triggers save, which
 * snapshots the loaded records to JSON text under the cache lock and writes the file on a single
 * background thread. load reads that file back at startup. flush waits for the writes queued so
 * far.
 */
package yo.lib.mp.model.weather.cache

import org.json.JSONArray
import org.json.JSONObject
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.task.ExecutorTask
import rs.lib.mp.task.TaskEvent
import yo.lib.mp.model.weather.WeatherRequest
import java.io.File
import java.util.concurrent.Executors

/**
 * The weather server's answers by request (location, kind, provider), kept in memory and, when
 * [path] is set, saved to a JSON file in the background and read back by [load].
 */
class WeatherCache {
    @JvmField
    val onSaveTaskLaunch = EventSignal<Event>()
    @JvmField
    var path: String? = null
    private val records = LinkedHashMap<String, WeatherCacheRecord>()
    /**
     * One daemon thread, so saves are written in the order they were requested and never block the
     * process from exiting.
     */
    private val saver = Executors.newSingleThreadExecutor { r -> Thread(r, "weather-cache-save").apply { isDaemon = true } }

    @Synchronized
    fun getRecord(request: WeatherRequest, create: Boolean): WeatherCacheRecord? {
        // A record already stored under the key is returned whatever create says.
        records[request.cacheKey]?.let { return it }
        if (!create) return null
        // Any kind other than FORECAST gets a current-weather record.
        val record = if (request.requestKind == WeatherRequest.FORECAST) ForecastWeatherRecord(request) else CurrentWeatherRecord(request)
        records[request.cacheKey] = record
        return record
    }

    /** Parses the server's answer into the request's record; throws on a malformed answer. */
    fun putAnswer(request: WeatherRequest, json: JSONObject): WeatherCacheRecord {
        val record = checkNotNull(getRecord(request, true))
        // Parsing holds the cache lock because save serializes the records under the same lock,
        // and it must not catch a record half read.
        synchronized(this) { record.readJson(json) }
        // Saved after every answer, even when no path is set; save then does nothing.
        save()
        return record
    }

    @Synchronized
    fun clear() = records.clear()

    fun save() {
        val file = path?.let { File(it) } ?: return
        val text = synchronized(this) {
            val a = JSONArray()
            // Records that never received an answer are left out of the file.
            for (r in records.values) if (r.isWeatherLoaded) a.put(JSONObject().also { r.writeJson(it) })
            a.toString()
        }
        val task = object : ExecutorTask<Unit>(saver) {
            override fun doRun() {
                file.parentFile?.mkdirs()
                file.writeText(text)
            }
        }
        task.name = "WeatherCache.save"
        onSaveTaskLaunch.dispatch(TaskEvent("saveTaskLaunch").also { it.target = task })
        task.start()
    }

    fun load() {
        val file = path?.let { File(it) } ?: return
        if (!file.isFile) return
        // A missing or unparsable file leaves the cache as it was.
        val a = try { JSONArray(file.readText()) } catch (e: Exception) { return }
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            val request = WeatherRequest(o.getString("location"), o.getString("request"), o.getString("provider"))
            try {
                synchronized(this) { checkNotNull(getRecord(request, true)).readJson(o) }
            } catch (e: Exception) {
                // A record whose entry fails to parse is removed, including one that was in memory
                // under the same key before loading.
                synchronized(this) { records.remove(request.cacheKey) }
            }
        }
    }

    fun flush() {
        // The empty task runs only after every save queued before it on the single thread, so
        // get() returns once those writes are done.
        saver.submit {}.get()
    }

    companion object {
        /**
         * 20 minutes for current weather and 3 hours for a forecast, used as the expiry when an
         * answer carries none.
         */
        const val CURRENT_MAX_AGE_MS = 20 * 60 * 1000L
        const val FORECAST_MAX_AGE_MS = 3 * 60 * 60 * 1000L

        @JvmStatic
        fun defaultMaxAgeMs(kind: String) = if (kind == WeatherRequest.FORECAST) FORECAST_MAX_AGE_MS else CURRENT_MAX_AGE_MS
    }
}
