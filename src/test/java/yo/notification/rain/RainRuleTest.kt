package yo.notification.rain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sync.SyncController
import yo.lib.mp.model.weather.MomentWeather
import yo.lib.mp.model.weather.WeatherInterval

/** The rain rule alone, without the app's start (a test that ends before the host's model loads would leave the process's one host half-loaded). */
@RunWith(RobolectricTestRunner::class)
class RainRuleTest {
    private val hour = 3600000L

    @Test
    fun rainCountsWhenItOverlapsTheNextTwelveHoursAndIsLikely() {
        val now = 100 * hour
        fun at(start: Long, mode: String, probability: Float) = WeatherInterval(start, start + 6 * hour, MomentWeather().also {
            it.sky.precipitation.mode = mode
            it.sky.precipitation.probability = probability
        })
        val past = at(now - 7 * hour, "rain", 1f)
        val unlikely = at(now - hour, "rain", 0.3f)
        val unknownChance = at(now + 5 * hour, "rain", Float.NaN)
        assertEquals(unknownChance, SyncController.findRain(listOf(past, unlikely, unknownChance), now))
        assertNull(SyncController.findRain(listOf(at(now + 12 * hour, "rain", 1f), at(now, "hail", 1f)), now))
    }
}
