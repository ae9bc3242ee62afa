/*
 * Turns weather values into display strings for metric units, returning "?" (after a localized
 * label where there is one) when the weather is absent or the value is not provided. Each method
 * reads the fields of a MomentWeather, or a raw float, rounds the number and appends a unit word
 * that RtlConfig.localize translates. Wind direction is mapped onto eight compass points of 45°
 * each.
 */
package yo.lib.mp.model.weather

import locale.RtlConfig
import yo.lib.mp.model.yodata.YoNumber
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Weather values as text (metric units): "?" where the weather or the value is missing. */
object WeatherUtil {
    private val POINTS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
    private val POINT_NAMES = arrayOf("North", "Northeast", "East", "Southeast", "South", "Southwest", "West", "Northwest")

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, fullUnit: Boolean, plusSign: Boolean) =
        formatTemperature(weather, weather.temperature, fullUnit, plusSign)

    /** "12°", with [fullUnit] "12°C", with [plusSign] "+12°" above zero. */
    @JvmStatic
    fun formatTemperature(weather: MomentWeather, n: YoNumber, fullUnit: Boolean, plusSign: Boolean): String {
        // Both checks come before roundToInt, which would throw on the NaN of a missing value.
        if (!weather.have || !n.isProvided()) return "?"
        val v = n.value.roundToInt()
        // The plus sign goes only on values that round above zero: -0.4 rounds to 0 and gives
        // "0°", and 3.6 with plusSign and fullUnit gives "+4°C".
        return (if (plusSign && v > 0) "+" else "") + v + "°" + if (fullUnit) "C" else ""
    }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String =
        if (!weather.have || !weather.pressure.isProvided()) "?" else weather.pressure.value.roundToInt().toString() + " " + RtlConfig.localize("hPa")

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        val label = RtlConfig.localize("Visibility")
        if (!weather.have || !weather.visibility.isProvided()) return "$label ?"
        val m = weather.visibility.value
        // From 10 km up the value is whole kilometres (12500 m gives "13"); below that it has one
        // decimal (8500 m gives "8.5"), and Locale.US keeps the decimal point a dot in every
        // locale.
        val value = if (m >= 10000) (m / 1000).roundToInt().toString() else String.format(Locale.US, "%.1f", m / 1000)
        return "$label $value " + RtlConfig.localize("km")
    }

    /** How long ago the weather was updated, as of [now] (GMT ms). */
    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather, now: Long): String {
        val label = RtlConfig.localize("Updated")
        if (!weather.have || weather.updateTime == 0L) return "$label ?"
        // Clamped at zero, so an update time later than now reads as "just now" rather than as a
        // negative age.
        val minutes = maxOf(0L, (now - weather.updateTime) / 60000)
        return when {
            minutes < 1 -> label + " " + RtlConfig.localize("just now")
            minutes < 60 -> "$label $minutes " + RtlConfig.localize("min ago")
            else -> label + " " + (minutes / 60) + " " + RtlConfig.localize("h ago")
        }
    }

    /** The compass point the wind blows from: short ("NE") or full ("Northeast"). */
    @JvmStatic
    fun formatWindDirection(degrees: Float, short: Boolean, lowerCase: Boolean): String {
        if (degrees.isNaN()) return "?"
        // Normalizes any angle to 0..360, shifts it by half a sector so each point covers ±22.5°,
        // then wraps 8 back to N: -30 becomes 330, and 352.5 / 45 gives 7 (NW), while 350 gives 8,
        // which wraps to 0 (N).
        val i = (((degrees % 360 + 360) % 360 + 22.5f) / 45).toInt() % 8
        // Only the full names go through localization; the short letters stay as they are.
        val s = if (short) POINTS[i] else RtlConfig.localize(POINT_NAMES[i])
        return if (lowerCase) s.lowercase() else s
    }

    @JvmStatic
    fun formatWindSpeed(speed: Float): String = if (speed.isNaN()) "?" else abs(speed).roundToInt().toString() + " " + RtlConfig.localize("m/s")
}
