package yo.lib.mp.model.location.weather

import time.TimeUtil
import yo.lib.mp.model.weather.WeatherInterval
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord
import yo.lib.mp.model.weather.cache.WeatherCacheRecord

/** The forecast of a location: time-ordered intervals; days counted in the location's time zone. */
class ForecastWeather : LocationWeatherPart(WeatherRequest.FORECAST) {
    private var intervals: List<WeatherInterval> = emptyList()
    /** The location's time zone offset, in hours (set by the location). */
    @JvmField
    var timeZone = 0f

    val downloadLongtermGmt: Long
        get() = downloadGmt

    fun getForecastIntervals(): List<WeatherInterval> = intervals

    fun findForecastPointIndexForGmt(gmt: Long): Int = intervals.indexOfFirst { it.contains(gmt) }

    fun findForecastIntervalForGmt(gmt: Long): WeatherInterval? = intervals.firstOrNull { it.contains(gmt) }

    /** Start of today, local time. */
    fun createTodayDate(): Long = TimeUtil.getDayStart(TimeUtil.getLocalTime(timeZone))

    /** The number of local days, from today, that the forecast reaches into. */
    fun findForecastDayCount(): Int {
        val last = intervals.lastOrNull() ?: return 0
        val lastDay = TimeUtil.getDay(TimeUtil.toLocalTime(last.getEnd() - 1, timeZone))
        return maxOf(0, (lastDay - TimeUtil.getDay(createTodayDate()) + 1).toInt())
    }

    override fun take(record: WeatherCacheRecord) {
        intervals = (record as ForecastWeatherRecord).intervals
        super.take(record)
    }

    override fun clear() {
        super.clear()
        intervals = emptyList()
    }
}
