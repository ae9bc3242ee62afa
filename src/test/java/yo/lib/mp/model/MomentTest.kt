/*
 * Follows a MomentModel for location 1850147 as the moment goes from live, to a day two days
 * ahead, and back. While live, the model uses the default current-weather provider; for the later
 * day it uses the forecast provider. A MomentController returns the moment to live after a set
 * delay. Data comes from the servers started by ModelTestUtil, with the location and weather
 * caches cleared first. The main looper is idled so the asynchronous selection and loads can
 * finish.
 */
package yo.lib.mp.model

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventListener
import time.TimeUtil
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.location.moment.MomentController
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.location.moment.MomentModelDelta
import yo.lib.mp.model.location.moment.MomentModelUtil
import yo.lib.mp.model.weather.WeatherManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MomentTest {
    /**
     * Idles the main looper and sleeps 5 ms per round until f holds or ten seconds pass. It then
     * fails if f still does not hold.
     */
    private fun idleUntil(f: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!f() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        check(f())
    }

    @Test
    fun momentShowsCurrentWeatherLiveForecastLaterAndReturnsToLive() {
        ModelTestUtil.startServers()
        LocationInfoCollection.clear()
        WeatherManager.getCache().clear()
        val location = Location(LocationManager(), "test")
        var selected = false
        location.select("1850147") { selected = true }
        // Waits for the selection callback, loaded current weather and at least one forecast
        // interval, because the model assertions below read all three.
        idleUntil { selected && location.weather.current.weather.have && location.weather.forecast.getForecastIntervals().isNotEmpty() }
        assertEquals("Tokyo", location.info.name)

        val model = MomentModel(location, "test")
        val deltas = ArrayList<MomentModelDelta>()
        model.onChange.add(EventListener<DataEvent<MomentModelDelta>> { deltas.add(it.data!!) })
        // The time zone is a float hour offset, 9 for this location.
        assertEquals(9f, model.moment.getTimeZone())
        assertEquals(WeatherManager.DEFAULT_CURRENT_PROVIDER, model.weather.providerId)
        assertFalse(model.weather.isExpired)
        assertTrue(model.day.sunRiseSetTime!!.sunrise() < model.day.sunRiseSetTime!!.sunset())
        val dayLength = MomentModelUtil.formatDayLength(model)
        // The formatted text is passed as the assertion message, so a mismatch shows what was
        // produced.
        assertTrue(dayLength, dayLength.matches(Regex("Day Length \\d.*")))
        assertTrue(MomentModelUtil.formatSunrise(model).matches(Regex("Sunrise \\d.*")))

        val controller = MomentController(model.moment)
        // The delay is 60 s. The idleFor of 61 s below passes it.
        controller.returnToLiveDelayMs = 60000
        controller.start()
        // Moving two days ahead takes the moment off live. The return is then pending, the
        // forecast provider is chosen, and the last delta flags both weather and day.
        model.moment.setLocalDay(model.moment.getLocalDay() + 2 * TimeUtil.DAY)
        model.moment.apply()
        assertTrue(controller.isLiveTransitionPending())
        assertEquals(WeatherManager.DEFAULT_FORECAST_PROVIDER, model.weather.providerId)
        assertTrue(deltas.last().weather && deltas.last().day)
        assertNotEquals(location.weather.current.weather.temperature.value, Float.NaN)

        // idleFor advances the looper clock by 61 s, past the 60 s delay, so the controller's
        // return to live runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(model.moment.isLive())
        assertFalse(controller.isLiveTransitionPending())
        assertEquals(WeatherManager.DEFAULT_CURRENT_PROVIDER, model.weather.providerId)

        // With the clock three days ahead and two seconds of looper time, the model reports its
        // weather as expired and uses the forecast provider.
        TimeUtil.setDebugGmtOffset(3 * TimeUtil.DAY)
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            assertEquals(WeatherManager.DEFAULT_FORECAST_PROVIDER, model.weather.providerId)
            assertTrue(model.weather.isExpired)
        } finally {
            // This runs in finally so a failed assertion neither leaves the global clock shifted
            // nor the controller undisposed.
            TimeUtil.setDebugGmtOffset(0)
            controller.dispose()
        }
    }
}
