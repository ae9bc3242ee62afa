package yo.lib.mp.model.location.moment

import app.astronomy.SunCalc
import geo.EarthPosition
import q6.SunRiseSetTime

/** The local day of a moment at a place: its start (local ms) and its sunrise and sunset. */
class MomentDay {
    var dayStart = 0L
        private set
    var sunRiseSetTime: SunRiseSetTime? = null
        private set

    private var key: String? = null

    /** Recomputes for the local day, time zone and place; true when one of them changed. */
    fun update(localDayStart: Long, offsetMs: Long, position: EarthPosition?): Boolean {
        val key = "$localDayStart $offsetMs $position"
        if (key == this.key && sunRiseSetTime != null) return false
        this.key = key
        dayStart = localDayStart
        sunRiseSetTime = if (position == null || position.latitude.isNaN()) null
            else SunCalc.riseSet(localDayStart - offsetMs, offsetMs, position)
        return true
    }
}
