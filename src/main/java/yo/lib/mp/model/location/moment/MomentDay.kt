package yo.lib.mp.model.location.moment

import app.astronomy.SunCalc
import geo.EarthPosition
import q6.SunRiseSetTime

/** The local day of a moment: its start (local ms) and its sunrise and sunset. */
class MomentDay {
    var dayStart = 0L
        private set
    var sunRiseSetTime: SunRiseSetTime? = null
        private set

    /** Recomputes for the local day; true when the day changed. */
    fun update(localDayStart: Long, offsetMs: Long, position: EarthPosition?): Boolean {
        if (localDayStart == dayStart && sunRiseSetTime != null) return false
        dayStart = localDayStart
        sunRiseSetTime = if (position == null || position.latitude.isNaN()) null
            else SunCalc.riseSet(localDayStart - offsetMs, offsetMs, position)
        return true
    }
}
