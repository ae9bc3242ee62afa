package rs.lib.mp.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import time.TimeUtil

/**
 * A moment shown by the program: either "live" (following the clock) or a chosen local day and time, in
 * a location's [timeZone] (hours). Setters change it quietly; [apply] dispatches [onChange] when it
 * changed since the last apply. With [setLocalLock] a change of time zone keeps the local time
 * (else the GMT time stays).
 */
class Moment @JvmOverloads constructor(timeZone: Float = 0f) {
    @JvmField val onChange = EventSignal<Event>()

    private var tz = timeZone
    private var live = true
    private var localLock = false
    /** Local time when not live. */
    private var local = TimeUtil.NaN
    private var changed = false
    private var lastAppliedLocal = TimeUtil.NaN

    fun getTimeZone() = tz

    fun setTimeZone(value: Float) {
        if (tz == value) return
        if (!live && !localLock) local = TimeUtil.toLocalTime(TimeUtil.localToGmt(local, tz), value)
        tz = value
        changed = true
    }

    fun setLocalLock(value: Boolean) {
        localLock = value
    }

    fun isLive() = live

    /** Follows the clock again. */
    fun goLive() {
        if (live) return
        live = true
        changed = true
    }

    fun setToNow() = goLive()

    /** Local time in ms. */
    fun getLocalTimeMs(): Long = if (live) TimeUtil.getLocalTime(tz) else local
    fun getTimeMs() = getLocalTimeMs()

    /** GMT time in ms. */
    fun getUtcTime() = TimeUtil.localToGmt(getLocalTimeMs(), tz)
    fun getTime() = getUtcTime()
    fun getGmt() = getUtcTime()

    /** Start of the local day. */
    fun getLocalDay() = TimeUtil.getDayStart(getLocalTimeMs())
    fun getDayStart() = getLocalDay()
    fun getMillis() = getLocalDay()

    /** Moves to the local day of [day], keeping the time of day. Leaves live mode. */
    fun setLocalDay(day: Long) {
        val t = getLocalTimeMs()
        setLocal(TimeUtil.getDayStart(day) + (t - TimeUtil.getDayStart(t)))
    }

    /** Sets the local time: a time of day (below 24 h) on the current day, else a full local time. */
    fun setLocalTime(time: Long) {
        setLocal(if (time in 0 until TimeUtil.DAY) getLocalDay() + time else time)
    }

    fun setGmt(gmt: Long) = setLocal(TimeUtil.toLocalTime(gmt, tz))
    fun setTime(gmt: Long) = setGmt(gmt)

    private fun setLocal(value: Long) {
        if (!live && local == value) return
        live = false
        local = value
        changed = true
    }

    /** Brings a live moment up to the clock: it counts as changed when the minute moved. */
    fun update() {
        if (live && getLocalTimeMs() / TimeUtil.MINUTE != lastAppliedLocal / TimeUtil.MINUTE) changed = true
    }

    fun apply() {
        if (!changed) return
        changed = false
        lastAppliedLocal = getLocalTimeMs()
        onChange.dispatch(Event("change"))
    }

    fun assign(m: Moment) {
        tz = m.tz
        live = m.live
        local = m.local
        localLock = m.localLock
        changed = true
    }

    fun dispose() = onChange.removeAll()

    override fun toString() = if (live) "Moment(live, tz=$tz)" else "Moment(${TimeUtil.formatDateTime(local)} local, tz=$tz)"
}

object Moments {
    @JvmStatic
    fun create() = Moment()
}
