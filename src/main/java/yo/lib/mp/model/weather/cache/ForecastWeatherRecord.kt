/*
 * Caches a forecast as a list of intervals read from the "intervals" JSON array, each with a
 * start, an end and a MomentWeather. Reading sorts the intervals by start and chains each to the
 * next, so a consumer can walk forward from any interval. Writing stores only start, end and
 * weather, and the links are rebuilt on the next read.
 */
package yo.lib.mp.model.weather.cache

import org.json.JSONArray
import org.json.JSONObject
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherRequest

/** Forecast intervals, in time order, each linked to the next. */
class ForecastWeatherRecord(request: WeatherRequest) : WeatherCacheRecord(request) {
    @JvmField
    var intervals: List<WeatherInterval> = emptyList()

    override fun readJson(json: JSONObject) {
        val a = json.getJSONArray("intervals")
        val list = ArrayList<WeatherInterval>(a.length())
        for (i in 0 until a.length()) {
            val o = a.getJSONObject(i)
            val w = MomentWeather()
            w.readJson(o.getJSONObject("weather"))
            // A weather without its own provider takes the request's provider.
            if (w.providerId == null) w.providerId = request.getProviderId()
            list.add(WeatherInterval(o.getLong("start"), o.getLong("end"), w))
        }
        // The server's order is not relied on: sorting by start makes the next links run forward
        // in time.
        list.sortBy { it.getStart() }
        // The last interval gets no next assigned here; with an empty array the range 0 until -1
        // is empty and nothing is linked.
        for (i in 0 until list.size - 1) list[i].next = list[i + 1]
        // The base fields are set only after every interval has parsed, so a malformed interval
        // throws while both the times and the previous intervals stay as they were.
        super.readJson(json)
        intervals = list
    }

    override fun writeJson(json: JSONObject) {
        super.writeJson(json)
        val a = JSONArray()
        for (it in intervals) a.put(JSONObject().put("start", it.getStart()).put("end", it.getEnd()).put("weather", it.getWeather().writeJson()))
        json.put("intervals", a)
    }
}
