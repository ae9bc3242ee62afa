/*
 * Copies the landscape context's local hour, sun elevation and month on update; the night and
 * season flags read these copies.
 */
package i7

import bd.LandscapeContext

/** The time of day and year that sounds follow. */
class SoundClock {
    var hour = 12f
        private set
    var sunElevation = 90.0
        private set
    var month = 6
        private set

    fun update(context: LandscapeContext) {
        hour = context.localHour
        sunElevation = context.model.astro.sunMoonState.sun.elevation
        // A GMT calendar reads the local-time milliseconds without shifting them by a zone again.
        month = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT")).also {
            it.timeInMillis = context.moment.getLocalTimeMs()
        }.get(java.util.Calendar.MONTH)
    }

    val isNight: Boolean
        get() = sunElevation < -6

    /**
     * Calendar.MONTH counts from 0, so 4..8 is May to September.
     */
    val isWarmSeason: Boolean
        get() = month in 4..8
}
