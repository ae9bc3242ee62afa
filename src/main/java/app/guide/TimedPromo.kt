/*
 * Base for promos that launch either at once or from a timer tick. When visible is set, doStart
 * calls onLaunch directly. Otherwise a DelayedTimer runs while the host is not paused, and its
 * tick launches the promo. Each view touch resets and restarts the timer, so touches postpone the
 * launch. Until launch, pause stops and drops the timer and resume creates a new one. log collects
 * a trace of lifecycle calls, which is included in the error messages.
 */
package app.guide

import common.BuildConfig as BuildFlags
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import time.DelayedTimer

abstract class TimedPromo(host: GuideController) : LocationGuide(host) {
    @JvmField var visible = false
    private var launched = false
    private var timer: DelayedTimer? = null
    @JvmField protected var log: String = ""
    /**
     * Ticks that arrive while paused are ignored. A tick that arrives after launch throws with the
     * collected log.
     */
    private val listener: EventDispatcher<Event> = object : EventDispatcher<Event> {
        override fun onEvent(e: Event) {
            if (paused) return
            check(!isLaunched()) {
                val sb = StringBuilder()
                sb.append("Already launched, log...\n")
                sb.append(log)
                sb.toString()
            }
            launched = true
            onLaunch()
        }
    }

    private fun createTimer(): DelayedTimer {
        val timer = DelayedTimer(5000, 1)
        return timer
    }

    private fun updateTimer() {
        // isIdle is true when no timer exists or the timer is not running.
        val isIdle = !(timer != null && timer!!.isRunning())
        // When paused equals isIdle, the state already matches, either paused with no running
        // timer or resumed with one. Otherwise a resumed, idle promo gets a new timer, and a
        // paused, running one has its timer stopped and dropped.
        if (paused == isIdle) return
        if (isIdle) {
            // Fails if a timer object that is not running is still held.
            check(timer == null) { "myTimer is already created" }
            val timer = createTimer()
            timer.onTick.addListener(listener)
            timer.start()
            this.timer = timer
        } else if (null != timer) {
            val t = timer!!
            t.onTick.removeListener(listener)
            t.stop()
            timer = null
        }
    }

    override fun doDispose() {}
    override fun doFinish() {
        log += "doFinish(), myTimer=$timer\n"
        if (timer == null) {
            return
        }
        timer!!.stop()
        timer!!.onTick.removeListener(listener)
        timer = null
    }

    override fun doStart() {
        log += "doStart(), paused=$paused\n"
        if (visible) {
            launched = true
            onLaunch()
        } else {
            updateTimer()
        }
    }

    override fun doViewTouch() {
        log += """
            doViewTouch(), myTimer=$timer, myIsLaunched=$launched, paused=${!getHost().isResumed()}
            
            """.trimIndent()
        // After launch, or while paused, touches leave the timer alone.
        if (launched || paused) return
        if (timer == null) {
            // A missing timer throws only in debug builds. Release builds return quietly.
            if (BuildFlags.DEBUG) {
                throw RuntimeException(
                    """
    myTimer is null. this=$this, myIsDisposing=$isDisposing, myIsCancelled=$isCancelled, myIsRunning=$isRunning
    log...$log
    """.trimIndent()
                )
            }
            return
        }
        // Resetting before starting restarts the countdown from the beginning.
        timer!!.reset()
        timer!!.start()
    }

    override fun doPause() {
        log += "doPaused(), myTimer=" + timer + "\n"
        // Once launched, the timer is never recreated.
        if (launched) {
            return
        }
        updateTimer()
    }

    override fun doResume() {
        log += "doResumed(), launched=" + launched + ", myTimer=" + timer + "\n"
        if (launched) return
        updateTimer()
    }

    fun isLaunched(): Boolean {
        return launched
    }

    protected abstract fun onLaunch()
}
