package time

import android.text.format.DateFormat
import platform.Platform
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import java.util.Locale

/** How times are shown: 24-hour or 12-hour with am/pm. */
class TimeSettings(val is24Hour: Boolean) {
    companion object {
        /** The device's setting. */
        @JvmStatic
        fun current() = TimeSettings(
            try {
                DateFormat.is24HourFormat(Platform.getContext())
            } catch (e: Exception) {
                true
            }
        )
    }
}

/**
 * Formats local times (ms whose UTC fields are the wall clock) as "14:05" or "2:05 pm".
 */
class TimeFormatter(private val settings: TimeSettings) {
    fun is24Hour() = settings.is24Hour

    /** Hours as shown: "14" or "2" (12 for noon and midnight in 12-hour mode). */
    fun formatHours(t: Long): String {
        val h = TimeUtil.hours(t)
        return if (settings.is24Hour) h.toString() else (if (h % 12 == 0) 12 else h % 12).toString()
    }

    /** "am"/"pm" in 12-hour mode, "" in 24-hour mode. */
    fun formatAmPm(t: Long) = if (settings.is24Hour) "" else if (TimeUtil.hours(t) < 12) "am" else "pm"

    /** "14:05", with ":07" seconds when asked, and " pm" when [withAmPm] in 12-hour mode. */
    fun format(t: Long, withSeconds: Boolean, withAmPm: Boolean): String {
        val sb = StringBuilder(formatHours(t)).append(':').append(TimeTextUtil.formatMinutes(TimeUtil.minutes(t)))
        if (withSeconds) sb.append(':').append(TimeTextUtil.formatMinutes(((Math.floorMod(t, TimeUtil.MINUTE)) / 1000).toInt()))
        val ampm = formatAmPm(t)
        if (withAmPm && ampm.isNotEmpty()) sb.append(' ').append(ampm)
        return sb.toString()
    }

    companion object {
        @JvmStatic
        fun getInstance() = TimeFormat.getFormatter()

        @JvmStatic
        fun format(settings: TimeSettings, t: Long, withSeconds: Boolean, withAmPm: Boolean) =
            TimeFormatter(settings).format(t, withSeconds, withAmPm)
    }
}

/** The current time format; [onChange] fires when the user's 12/24-hour choice changes ([update]). */
object TimeFormat {
    @JvmField val onChange = EventSignal<Event>()
    private var formatter: TimeFormatter? = null

    @JvmStatic
    fun getFormatter(): TimeFormatter = formatter ?: TimeFormatter(TimeSettings.current()).also { formatter = it }

    /** Reads the device's setting again. */
    @JvmStatic
    fun update() {
        val old = formatter?.is24Hour()
        formatter = TimeFormatter(TimeSettings.current())
        if (old != null && old != formatter!!.is24Hour()) onChange.dispatch(Event("change"))
    }
}

object TimeTextUtil {
    /** Two digits: 5 -> "05". */
    @JvmStatic fun formatMinutes(m: Int) = if (m < 10) "0$m" else m.toString()

    /**
     * A date from its parts in the order of a date [pattern] (RtlConfig.getDatePattern): "Tue, 14 May"
     * when the day comes before the month, else "Tue, May 14".
     */
    @JvmStatic
    fun formatDate(month: String, weekday: String, day: String, pattern: String?): String {
        val p = pattern ?: ""
        val dayFirst = p.indexOf('d').let { d -> d >= 0 && (p.indexOf('M') < 0 || d < p.indexOf('M')) }
        return if (dayFirst) "$weekday, $day $month" else "$weekday, $month $day"
    }

    /** As [formatDate] with the date pattern of the language [language]. */
    @JvmStatic
    fun format(month: String, weekday: String, day: String, language: String) =
        formatDate(month, weekday, day, locale.RtlConfig.getDatePattern(language))

    /** A length in hours: 6.5 -> "6h 30m". */
    @JvmStatic
    fun formatHours(hours: Float): String {
        val total = Math.round(hours * 60)
        return String.format(Locale.US, "%dh %02dm", total / 60, total % 60)
    }
}
