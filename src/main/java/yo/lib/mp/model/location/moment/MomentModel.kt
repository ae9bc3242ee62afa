package yo.lib.mp.model.location.moment

import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.time.Moment
import time.TimeUtil
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.weather.MomentWeather

/**
 * The weather of a location at a moment: live (or within [CURRENT_WEATHER_SPAN_MS] of now) it is
 * the current weather while that is fresh, otherwise the forecast interval holding the moment
 * (an expired current weather is kept only where no forecast reaches). Old answers are marked expired. It follows changes of
 * the moment and of the location, and tells [onChange] (DataEvent<MomentModelDelta>).
 */
class MomentModel(@JvmField val location: Location, @JvmField val name: String) {
    @JvmField
    val moment = Moment()
    @JvmField
    val weather = MomentWeather()
    @JvmField
    val day = MomentDay()
    @JvmField
    val onChange = EventSignal<DataEvent<MomentModelDelta>>()
    @JvmField
    val weatherController = MomentWeatherController(this)
    private var enabled = true
    private var night: Boolean? = null

    private val onMomentChange = EventListener<Event> { update(MomentModelDelta().also { it.moment = true }) }
    private val onLocationChange = EventListener<DataEvent<LocationDelta>> { e ->
        val d = e.data ?: return@EventListener
        if (d.all || d.info) {
            moment.setTimeZone(location.getTimeZone(TimeUtil.now()))
            moment.apply()
            update(MomentModelDelta().also { it.all = true; it.location = d })
        } else if (d.weather != null) {
            update(MomentModelDelta().also { it.location = d })
        }
    }

    init {
        // A chosen time is a time of day where the location is: another location keeps it.
        moment.setLocalLock(true)
        moment.setTimeZone(location.getTimeZone(TimeUtil.now()))
        moment.onChange.add(onMomentChange)
        location.onChange.add(onLocationChange)
        update(MomentModelDelta().also { it.all = true })
    }

    val isNight: Boolean
        get() = night ?: location.isNightAtGmt(moment.getUtcTime()).also { night = it }

    fun isEnabled() = enabled

    /** A disabled model stops following changes; enabling it brings it up to date. */
    fun setEnabled(b: Boolean) {
        if (enabled == b) return
        enabled = b
        if (b) update(MomentModelDelta().also { it.all = true })
    }

    private fun selectWeather(w: MomentWeather) {
        val gmt = moment.getUtcTime()
        val now = TimeUtil.now()
        val current = location.weather.current
        val forecast = location.weather.forecast
        val nearNow = moment.isLive() || Math.abs(gmt - now) < CURRENT_WEATHER_SPAN_MS
        val interval = forecast.findForecastIntervalForGmt(gmt)
        if (current.weather.have && nearNow && (!current.isExpired(now) || interval == null)) {
            w.setContent(current.weather)
            w.isExpired = current.isExpired(now)
            return
        }
        if (interval == null) {
            w.clear()
            return
        }
        w.setContent(interval.getWeather())
        w.isExpired = forecast.isExpired(now)
    }

    /** Recomputes the weather, the day and night; tells listeners what changed. */
    fun update(delta: MomentModelDelta = MomentModelDelta()) {
        if (!enabled) return
        val w = MomentWeather()
        selectWeather(w)
        if (w.toString() != weather.toString() || w.isExpired != weather.isExpired) {
            weather.setContent(w)
            weather.apply()
            delta.weather = true
        }
        val offset = TimeUtil.offsetMs(moment.getTimeZone())
        if (day.update(moment.getLocalDay(), offset, location.getEarthPosition())) delta.day = true
        val wasNight = night
        night = null
        if (wasNight != isNight) delta.astro = true
        if (delta.all || delta.moment || delta.weather || delta.day || delta.astro || delta.location != null) onChange.dispatch(DataEvent("change", delta))
    }

    fun dispose() {
        moment.onChange.remove(onMomentChange)
        location.onChange.remove(onLocationChange)
        onChange.removeAll()
        moment.dispose()
    }

    override fun toString() = "MomentModel($name, $moment, ${location.id})"

    companion object {
        /** Around now the current weather is shown rather than the forecast. */
        const val CURRENT_WEATHER_SPAN_MS = 60 * 60 * 1000L
    }
}
