/*
 * Rotates a random landscape. It holds the current id, at most one downloaded next id and a short
 * history, and moves to the next id once the current one has been seen and its interval has ended.
 * Each state setter marks the host pending only after readState sets started, and callers then
 * flush with host.saveIfPending. resolveCurrentId marks the current landscape as seen and fixes
 * its switch time, and rescheduleIfNeeded either arms the timer or advances. advance rotates the
 * ids, stores a new switch time, dispatches changeEvent and queues the next download through
 * WorkManager under one unique work name.
 */
package app.core

import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import platform.Platform as RsSystemContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import common.BuildConfig
import m6.ErrorReporter
import rs.lib.json.JsonUtil
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventSignal
import time.DelayedTimer
import time.TimeUtil
import yo.host.DownloadRandomLandscapeWorker
import yo.lib.mp.model.Store
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRandomLandscapeController
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class LandscapeDownloadScheduler(host: RandomLandscapeManager) : YoRandomLandscapeController() {

    @JvmField
    val changeEvent = EventSignal<Event>()

    private var host = host

    private var counter = 0L

    /**
     * history holds at most this many ids besides the current one; advance drops the oldest beyond
     * it.
     */
    private val maxOtherIdCount = 7

    // downloaded nextId
    override var nextId: String? = null
        set(value) {
            // Setting an equal value returns early, so nothing is marked for saving without a
            // change.
            if (field == value) {
                return
            }
            field = value
            if (started) {
                host.markPending()
            }
        }

    // current landscape id
    override var currentId: String = yo.lib.mp.model.landscape.LandscapeServer.resolvePhotoLandscapeUrl("2469")
        set(value) {
            if (field == value) {
                return
            }
            field = value
            if (started) {
                host.markPending()
            }
        }

    // local time of the switch to the next landscape
    private var switchTime = 0L

    // landscapes downloaded today
    private var todayLandscapeDownloadCount = 0L

    // has state been restored from options
    private var started = false

    // has the current landscape been shown
    private var isCurrentSeen = false

    /**
     * One day in milliseconds by default; start shortens it to one minute in debug builds on most
     * stores. alignToInterval and the fallback delays all scale with it.
     */
    private var intervalMs: Long = 24 * 60 * 60 * 1000L

    /**
     * Timer to switch to the next landscape.
     */
    private val timer = DelayedTimer(intervalMs, 1)

    /**
     * Other downloaded landscape ids, except current.
     */
    val history = ArrayList<String>(maxOtherIdCount)

    private val timerListener = object : EventDispatcher<Event> {
        override fun onEvent(e: Event) {
            // A tick with nothing downloaded leaves the current landscape in place.
            if (nextId == null) return
            // Picks a random time for the next download after the switch: up to 7200000 ms (two
            // hours) in release builds, or up to intervalMs / 12 in debug builds. For example,
            // Math.random() = 0.5 gives one hour. This must run before advance, which reads
            // nextFireTime through computeDelayMs.
            val delayMs = (if (BuildConfig.isDebug) intervalMs / 12 else 7200000L) * Math.random()
            nextFireTime = TimeUtil.getTimestamp() + delayMs.toLong()
            advance()
        }
    }

    private var nextFireTime = 0L


    /**
     * Delay until the next download time, replaced with the regular interval when longer than a day.
     */
    private fun computeDelayMs() : Long {
        // A fire time that is unset or already past gives 0, so the download is requested right
        // away. The initial value of 0 always counts as past.
        if (TimeUtil.isNaN(nextFireTime)) return 0
        val now = TimeUtil.getTimestamp()
        val delayMs = nextFireTime - now
        if (delayMs < 0) return 0

        // A delay of more than a day is reported and replaced with intervalMs.
        if (delayMs > 24 * 60 * 60 * 1000L) {
            ErrorReporter.setExtra("delayMs", delayMs)
            ErrorReporter.captureException(IllegalStateException("delay exceeds a day, replaced with regular delay"))
            return intervalMs
        }

        return delayMs
    }

    /**
     * Calculate when this period of day time ends.
     */
    private fun alignToInterval(): Long {
        val e = TimeUtil.getLocalTimestamp()

        // Rounds local time up to the next multiple of intervalMs, and always moves at least one
        // full step. For example, with intervalMs = 60000 and e = 150000: 210000 / 60000 = 3,
        // times 60000 gives 180000. An exact multiple such as 120000 goes on to 180000.
        return (e + intervalMs) / intervalMs * intervalMs
    }

    /**
     * Start the timer to switch to the next landscape.
     */
    private fun scheduleTimer(delayMs: Long) {

        // The timer is armed only for a landscape that has been seen, which is the same
        // precondition advance checks when the timer fires.
        check(isCurrentSeen) { "current is not seen yet" }

        timer.setDelay(delayMs)
        timer.reset()
        timer.start()
    }

    private fun setCurrentSeen(value: Boolean) {
        if (isCurrentSeen == value) {
            return
        }
        isCurrentSeen = value
        if (started) {
            host.markPending()
        }
    }

    fun setCounter(value: Long) {
        if (counter == value) {
            return
        }
        counter = value
        if (started) {
            host.markPending()
        }
    }

    private fun setSwitchTime(value: Long) {
        if (switchTime == value) {
            return
        }
        // The daily download count is reset when the new switch time falls on a different day from
        // the old one. This is checked before switchTime is overwritten.
        if (TimeUtil.getDay(switchTime) != TimeUtil.getDay(value)) {
            setTodayLandscapeDownloadCount(0)
        }
        switchTime = value
        if (started) {
            host.markPending()
        }
    }

    private fun setTodayLandscapeDownloadCount(value: Long) {
        if (todayLandscapeDownloadCount == value) {
            return
        }
        todayLandscapeDownloadCount = value
        if (started) {
            host.markPending()
        }
    }

    private fun rescheduleIfNeeded() {
        // An unseen landscape keeps no timer; its switch time is fixed on first use in
        // resolveCurrentId.
        if (!isCurrentSeen) return

        if (nextId == null) return

        // A switch time that is not a number advances at once.
        if (TimeUtil.isNaN(switchTime)) {
            advance()
            return
        }

        val e = TimeUtil.getLocalTimestamp()
        var delta = switchTime - e
        if (delta <= 0) {
            advance()
        }
        else {
            // A delta longer than one day is reported and capped at exactly one day.
            if (delta > 24 * 60 * 60 * 1000L) {
                ErrorReporter.captureException(IllegalStateException("delta is longer than 24 hours, rescheduled"))
                delta = 24 * 60 * 60 * 1000L
            }
            scheduleTimer(delta)
        }
    }

    @Throws(JSONException::class)
    fun readHistory(stateJson: JSONObject?) {
        history.clear()
        // A missing array leaves history empty, and entries without an id are skipped.
        val list = JsonUtil.getArray(stateJson, "history") ?: return
        val n = list.length()
        for (i in 0 until n) {
            val o = list.getJSONObject(i) ?: continue
            val id = JsonUtil.getString(o, "id")
            if (id != null) {
                history.add(id)
            }
        }
    }

    private fun writeHistory(stateJson: JSONObject) {
        // The array is rebuilt from scratch with the oldest id first, the same order readHistory
        // restores.
        JsonUtil.removeKey(stateJson, "history")
        val list = JSONArray()
        stateJson.put("history", list)
        for (otherId in history) {
            val o = JSONObject()
            o.put("id", otherId)
            list.put(o)
        }
    }

    fun onLandscapeDownloaded(id: String) {
        nextId = id
        // In release builds, a third download on the same day or any after it is reported as an
        // error.
        setTodayLandscapeDownloadCount(todayLandscapeDownloadCount + 1)
        if (!BuildConfig.isDebug) {
            val count = todayLandscapeDownloadCount
            if (count > 2) {
                ErrorReporter.setExtra("todayLandscapeDownloadCount", count)
                ErrorReporter.captureException(IllegalStateException("Too many landscape downloads today"))
            }
        }
        // The new next id is saved before rescheduling, because rescheduling may advance at once
        // if the switch time has passed.
        host.saveIfPending()
        rescheduleIfNeeded()
    }

    fun getCounter(): Long {
        return counter
    }

    @Throws(JSONException::class)
    fun readState(stateJson: JSONObject?) {
        val current = JsonUtil.getJson(stateJson, "current")
        if (current != null) {
            // A stored current node without an id is treated as corrupt and throws.
            val id = JsonUtil.getString(current, "id") ?: throw IllegalStateException("current id is null")
            currentId = id
            setCurrentSeen(JsonUtil.getBoolean(current, "seen"))
        }

        // nextId is cleared first, so a missing "next" node drops any value held from before.
        nextId = null
        val next = JsonUtil.getJson(stateJson, "next")
        if (next != null) {
            nextId = JsonUtil.getString(next, "id")
        }

        // started is set only after current and next are applied, so restoring them marks nothing.
        // Counter, switch time and count changes after this point do mark the host pending.
        started = true
        setCounter(JsonUtil.getLong(stateJson, "counter", 0L))
        setSwitchTime(TimeUtil.parseTime(JsonUtil.getString(stateJson, "switchLocalTime")))
        setTodayLandscapeDownloadCount(JsonUtil.getLong(stateJson, "todayLandscapeDownloadCount", 0))
        readHistory(stateJson)
    }

    override fun isCurrentExpired(): Boolean {
        val now = TimeUtil.getLocalTimestamp()
        // The landscape is expired once its switch time is earlier than the local time now.
        return switchTime - now < 0
    }

    fun scheduleDownload(delayMs: Long) {
        // Must be called on the platform's thread.
        RsSystemContext.geti().assertThread()
        val builder = DownloadRandomLandscapeWorker.createWorkRequest()
        if (BuildConfig.isDebug) {
            // Debug builds retry failed downloads on a linear 10-second backoff.
            builder.setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS)
        }
        builder.setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
        val workManager = WorkManager.getInstance(RsSystemContext.geti().context)
        // REPLACE under one unique name means a new request cancels any pending one, so at most
        // one download is queued.
        workManager.beginUniqueWork("random_landscape_download", ExistingWorkPolicy.REPLACE, builder.build()).enqueue()
    }

    /**
     * The first call after a switch marks current as seen and, if the switch time is unset or
     * already past, sets it to the end of the current interval.
     */
    fun resolveCurrentId(): String {
        RsSystemContext.geti().assertThread()

        // A download is requested whenever no next id is held; REPLACE keeps repeated calls from
        // stacking up.
        if (nextId == null) {
            scheduleDownload(computeDelayMs())
        }

        if (!isCurrentSeen) {
            setCurrentSeen(true)
            // On first view, the switch time is set to the end of the current interval unless it
            // is still valid and in the future.
            if (TimeUtil.isNaN(switchTime) || isCurrentExpired()) {
                setSwitchTime(alignToInterval())
            }
        }

        host.saveIfPending()
        rescheduleIfNeeded()
        return currentId
    }

    fun start() {
        if (BuildConfig.isDebug && YoModel.store != Store.HUAWEI) {
            intervalMs = 60000L
        }
        // With no next id nothing is scheduled; the timer is first armed when
        // onLandscapeDownloaded delivers an id.
        timer.onTick.add(timerListener)
        if (nextId == null) {
            return
        }
        rescheduleIfNeeded()
    }

    /**
     * Moves on to the downloaded next landscape when the seen current one's day has ended; else
     * current stays (on a first start nothing is downloaded and the landscape of the day shows).
     */
    fun selectNext() {
        if (isCurrentSeen && nextId != null && isCurrentExpired()) advance()
    }

    fun advance() {
        RsSystemContext.geti().assertThread()

        check(isCurrentSeen) { "current is not seen yet" }

        // Removing the id and adding it again moves it to the end without a duplicate. If that
        // makes 8 entries, the oldest is dropped.
        history.remove(currentId)
        history.add(currentId)
        if (history.size > maxOtherIdCount) history.removeAt(0)

        // Every caller in this class checks nextId first, so null here means the state is
        // inconsistent.
        val id = nextId ?: throw IllegalStateException("nextId is null unexpectedly")
        currentId = id
        setCounter(counter + 1)
        // The new current landscape starts unseen, so its switch time can be fixed again by
        // resolveCurrentId.
        setCurrentSeen(false)
        nextId = null

        // Stops any armed timer so the old switch does not fire a second time.
        if (timer.isRunning()) {
            timer.stop()
        }

        setSwitchTime(alignToInterval())
        host.saveIfPending()
        changeEvent.dispatch(Event())

        // The delay comes from nextFireTime, which the timer listener sets; on other paths an old
        // value gives 0, which means download at once.
        scheduleDownload(computeDelayMs())
    }

    fun writeState(stateJson: JSONObject) {
        // The default landscape is not stored. Its node is removed, so readState keeps the
        // default.
        if (currentId != yo.lib.mp.model.landscape.LandscapeServer.resolvePhotoLandscapeUrl("2469")) {
            val current = JsonUtil.getJson(stateJson, "current", true) ?: throw IllegalStateException("node is null")
            JsonUtil.setString(current, "id", currentId)
            JsonUtil.setBoolean(current, "seen", isCurrentSeen)
        } else {
            JsonUtil.removeKey(stateJson, "current")
        }
        if (nextId != null) {
            val next = JsonUtil.getJson(stateJson, "next", true) ?: throw IllegalStateException("node is null")
            JsonUtil.setString(next, "id", nextId)
        } else {
            JsonUtil.removeKey(stateJson, "next")
        }
        JsonUtil.setLong(stateJson, "counter", counter)
        // The switch time is stored as formatted local time and parsed back in readState.
        JsonUtil.setString(stateJson, "switchLocalTime", TimeUtil.formatTime(switchTime))
        JsonUtil.setLong(stateJson, "todayLandscapeDownloadCount", todayLandscapeDownloadCount.toLong())
        writeHistory(stateJson)
    }
}
