/*
 * Builds localized one-line labels for a moment model's day: day length, sunrise and sunset, each
 * prefixed by a localized caption. Each function first requires the day's sunrise/sunset data to
 * be non-null, since checkNotNull throws otherwise. Each function shows a lowercased localized
 * "Absent" when a needed time is missing.
 */
package yo.lib.mp.model.location.moment

import time.TimeTextUtil
import time.TimeFormatter
import time.TimeSettings
import time.TimeUtil
import q6.SunRiseSetTime
import locale.RtlConfig

object MomentModelUtil {
    @JvmStatic
    fun formatDayLength(momentModel: MomentModel): String {
        val s = RtlConfig.localize("Day Length")
        val sunRiseSetTime: SunRiseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
        val rise = sunRiseSetTime.sunrise()
        val set = sunRiseSetTime.sunset()
        val dayLength = if (!TimeUtil.isAbsent(rise) && !TimeUtil.isAbsent(set)) {
            // Each time becomes minutes since midnight from its hour and minute, so any seconds
            // are dropped.
            val riseT: Float = (TimeUtil.hours(rise) * 60).toFloat() + TimeUtil.minutes(rise)
            val setT: Float = (TimeUtil.hours(set) * 60).toFloat() + TimeUtil.minutes(set)
            // Minutes in a day; wraps the span when sunset falls past midnight
            val minutesInDay: Float = 1440f
            // For example, a rise at 22:00 (1320) and a set at 02:00 (120) give (120 + 1440 -
            // 1320) % 1440 = 240 minutes, which formats as 4 hours.
            TimeTextUtil.formatHours(((setT + minutesInDay - riseT) % minutesInDay) / 60f)
        } else {
            RtlConfig.localize("Absent").lowercase()
        }
        return "$s $dayLength"
    }

    @JvmStatic
    fun formatSunrise(momentModel: MomentModel): String {
        val sunRiseSetTime: SunRiseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
        val rise = sunRiseSetTime.sunrise()
        // A zero timestamp counts as no sunrise here, unlike the isAbsent check used for day
        // length.
        val value = if (rise != 0L) {
            TimeFormatter.format(TimeSettings.current(), rise,
                false, true)
        } else {
            RtlConfig.localize("Absent").lowercase()
        }
        return RtlConfig.localize("Sunrise") + " " + value
    }

    @JvmStatic
    fun formatSunset(momentModel: MomentModel): String {
        val sunRiseSetTime: SunRiseSetTime = checkNotNull(momentModel.day.sunRiseSetTime)
        val set = sunRiseSetTime.sunset()
        val value = if (set != 0L) {
            TimeFormatter.format(TimeSettings.current(), set,
                false, true)
        } else {
            RtlConfig.localize("Absent").lowercase()
        }
        return RtlConfig.localize("Sunset") + " " + value
    }
}
