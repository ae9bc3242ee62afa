package time

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Times are Long milliseconds. "GMT" times count from the epoch; "local" times are GMT shifted by a
 * location's offset ([timeZone] in hours), so their UTC calendar fields read as the location's wall clock.
 * A time that is not set is [NaN] (0).
 */
object TimeUtil {
    const val NaN = 0L
    const val SECOND = 1000L
    const val MINUTE = 60 * SECOND
    const val HOUR = 60 * MINUTE
    const val DAY = 24 * HOUR

    private val UTC = TimeZone.getTimeZone("UTC")

    /** Dispatched when [setDebugGmtOffset] moves the clock. */
    @JvmField val gmtChangeEvent = EventSignal<Event>()
    @JvmField val onDebugGmtChange = gmtChangeEvent

    /** Time at which the program (first) started. */
    @JvmStatic var startTime = NaN

    private var debugOffsetMs = 0L

    /** Moves the clock for debugging. */
    @JvmStatic fun setDebugGmtOffset(ms: Long) {
        debugOffsetMs = ms
        gmtChangeEvent.dispatch(Event("gmtChange"))
    }

    // The clock (GMT ms)
    @JvmStatic fun now() = System.currentTimeMillis() + debugOffsetMs
    @JvmStatic fun currentTimeMillis() = now()
    @JvmStatic fun currentTimeMs() = now()
    @JvmStatic fun getCurrentTime() = now()
    @JvmStatic fun getTimestamp() = now()
    @JvmStatic fun nowGmt() = now()
    @JvmStatic fun getGmtNow() = now()

    // Local times
    @JvmStatic fun offsetMs(timeZone: Float) = Math.round(timeZone * HOUR.toDouble())
    @JvmStatic fun toLocalTime(gmt: Long, timeZone: Float) = gmt + offsetMs(timeZone)
    @JvmStatic fun localToGmt(local: Long, timeZone: Float) = local - offsetMs(timeZone)
    @JvmStatic fun getLocalTime(timeZone: Float) = toLocalTime(now(), timeZone)
    @JvmStatic fun getLocalNow(timeZone: Float) = getLocalTime(timeZone)
    @JvmStatic fun localTimeMs(timeZone: Float) = getLocalTime(timeZone)

    /** Offset of the zone with the given id at [gmt]; null = the device's zone. */
    @JvmStatic fun offsetMs(timeZoneId: String?, gmt: Long): Long =
        (if (timeZoneId == null) TimeZone.getDefault() else TimeZone.getTimeZone(timeZoneId)).getOffset(gmt).toLong()
    @JvmStatic fun toLocalTime(gmt: Long, timeZoneId: String?) = gmt + offsetMs(timeZoneId, gmt)
    @JvmStatic fun localToGmt(local: Long, timeZoneId: String?) = local - offsetMs(timeZoneId, local)

    /** Local time now in the zone with the given id (e.g. "Europe/Paris"); null = the device's zone. */
    @JvmStatic fun getLocalTime(timeZoneId: String?): Long {
        val now = now()
        val tz = if (timeZoneId == null) TimeZone.getDefault() else TimeZone.getTimeZone(timeZoneId)
        return now + tz.getOffset(now)
    }

    /** Local time now in the device's zone. */
    @JvmStatic fun getLocalTimestamp() = getLocalTime(null as String?)

    // Unset times
    @JvmStatic fun isNaN(t: Long) = t == NaN
    @JvmStatic fun isUnset(t: Long) = t == NaN
    @JvmStatic fun isUndefined(t: Long) = t == NaN
    @JvmStatic fun isAbsent(t: Long) = t == NaN
    @JvmStatic fun isValidTime(t: Long) = t != NaN

    // Days and fields (UTC fields of the given time)
    @JvmStatic fun getDayStart(t: Long) = Math.floorDiv(t, DAY) * DAY
    @JvmStatic fun startOfDay(t: Long) = getDayStart(t)
    /** Day number since the epoch. */
    @JvmStatic fun getDay(t: Long) = Math.floorDiv(t, DAY)
    /** Whole days from the day of [earlier] to the day of [later]. */
    @JvmStatic fun daysBetween(later: Long, earlier: Long) = getDay(later) - getDay(earlier)
    /** True when [t] (a device-local time) is on a day before today. */
    @JvmStatic fun isBeforeToday(t: Long) = getDay(t) < getDay(getLocalTimestamp())

    private fun field(t: Long, f: Int) = Calendar.getInstance(UTC).apply { timeInMillis = t }.get(f)
    @JvmStatic fun getDayOfMonth(t: Long) = field(t, Calendar.DAY_OF_MONTH)
    /** 0 = Sunday ... 6 = Saturday (an index into the weekday names). */
    @JvmStatic fun getDayOfWeek(t: Long) = field(t, Calendar.DAY_OF_WEEK) - 1
    /** 1 = January. */
    @JvmStatic fun getMonth(t: Long) = field(t, Calendar.MONTH) + 1

    // Time of day
    @JvmStatic fun hours(t: Long) = (Math.floorMod(t, DAY) / HOUR).toInt()
    @JvmStatic fun minutes(t: Long) = (Math.floorMod(t, HOUR) / MINUTE).toInt()
    @JvmStatic fun toMinutes(t: Long) = (Math.floorMod(t, DAY) / MINUTE).toInt()

    // Text: ISO 8601 in UTC
    private fun format(pattern: String) = SimpleDateFormat(pattern, Locale.US).apply { timeZone = UTC }
    private const val ISO = "yyyy-MM-dd'T'HH:mm:ss'Z'"

    @JvmStatic fun formatGmt(t: Long): String? = if (isNaN(t)) null else format(ISO).format(t)
    @JvmStatic fun formatTime(t: Long): String? = formatGmt(t)
    @JvmStatic fun formatDateTime(t: Long): String = format("yyyy-MM-dd HH:mm:ss").format(t)

    /** Parses ISO 8601 ("2024-05-01T10:00:00Z", with or without seconds, or a date); NaN if null or bad. */
    @JvmStatic fun parseGmt(s: String?): Long {
        if (s.isNullOrEmpty()) return NaN
        for (p in arrayOf(ISO, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")) {
            try {
                return format(p).parse(s)!!.time
            } catch (e: Exception) {
            }
        }
        return NaN
    }

    @JvmStatic fun parseTime(s: String?) = parseGmt(s)
}
