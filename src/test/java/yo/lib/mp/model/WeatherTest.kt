/*
 * Checks WeatherLoadTask and the weather cache against the servers. It covers parsing and expiry
 * of current weather, ordering and linking of forecast intervals, an error for an unknown
 * location, and rejection of an answer that has no weather. setUp starts the servers and clears
 * the global cache, so every load goes to the server.
 */
package yo.lib.mp.model

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import yo.lib.mp.model.weather.WeatherLoadTask
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest
import yo.lib.mp.model.weather.cache.CurrentWeatherRecord
import yo.lib.mp.model.weather.cache.ForecastWeatherRecord

@RunWith(RobolectricTestRunner::class)
class WeatherTest {
    @Before
    fun setUp() {
        ModelTestUtil.startServers()
        WeatherManager.getCache().clear()
    }

    @Test
    fun currentWeatherIsParsedFromTheServerAndExpires() {
        val task = ModelTestUtil.run(WeatherLoadTask(WeatherRequest("2643743", WeatherRequest.CURRENT)))
        val record = task.record as CurrentWeatherRecord
        assertTrue(record.isUpdated())
        val w = record.weather
        // The have and isProvided flags show that the parsed fields were filled in.
        assertTrue(w.have && w.temperature.isProvided && w.pressure.isProvided)
        assertEquals(WeatherManager.DEFAULT_CURRENT_PROVIDER, w.providerId)
        assertNotNull(w.sky.clouds.value)
        // The test checks a plausible range rather than an exact temperature.
        assertTrue(w.temperature.value in -40f..50f)
        assertFalse(record.isExpired(record.downloadTime + 60000))
        // The record is not expired one minute after download but is expired after 21 minutes, so
        // its lifetime lies between the two.
        assertTrue(record.isExpired(record.downloadTime + 21 * 60000))
    }

    @Test
    fun forecastIntervalsAreOrderedAndLinked() {
        // The "gn:" id is paired with an explicit "yrno" provider, which the first interval's
        // weather must carry.
        val task = ModelTestUtil.run(WeatherLoadTask(WeatherRequest("gn:2147714", WeatherRequest.FORECAST, "yrno")))
        val intervals = (task.record as ForecastWeatherRecord).intervals
        assertTrue(intervals.size >= 40)
        for (i in 0 until intervals.size - 1) {
            // Each interval's next is the following object and ends where the following one
            // starts, so the list forms a continuous chain.
            assertTrue(intervals[i].next === intervals[i + 1])
            assertEquals(intervals[i].getEnd(), intervals[i + 1].getStart())
        }
        assertEquals("yrno", intervals[0].getWeather().providerId)
    }

    @Test
    fun unknownLocationFailsTheTaskAndAMalformedAnswerIsRejected() {
        val task = ModelTestUtil.run(WeatherLoadTask(WeatherRequest("999", WeatherRequest.CURRENT)))
        assertNotNull(task.error)
        val request = WeatherRequest("1", WeatherRequest.CURRENT)
        try {
            // An answer with downloadTime but no weather must make putAnswer throw JSONException.
            // Reaching the next line means it was accepted, and the test fails.
            WeatherManager.getCache().putAnswer(request, JSONObject("{\"downloadTime\": 1}"))
            throw AssertionError("accepted an answer without weather")
        } catch (e: org.json.JSONException) {
        }
        // After the rejected answer a record for the request exists, but it holds no loaded
        // weather.
        assertFalse(WeatherManager.getCache().getRecord(request, false)!!.isWeatherLoaded)
    }
}
