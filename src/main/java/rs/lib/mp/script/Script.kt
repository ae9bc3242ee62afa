package rs.lib.mp.script

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import time.Ticker

/**
 * A piece of behaviour that runs over time: [start] runs it, it ends by [finish] (done) or [cancel].
 * When it ends, [onFinishCallback] is called, then [onFinishSignal] listeners. While not [isPlay] it is
 * paused: time does not pass for it.
 */
open class Script {
    class ScriptEvent(@JvmField val script: Script) : Event("finish")

    fun interface Callback {
        fun onEvent(s: Script)
    }

    @JvmField val onFinishSignal = EventSignal<ScriptEvent>()
    var onFinishCallback: Callback? = null

    var isRunning = false
        private set
    var isCancelled = false
        private set
    var isFinished = false
        private set

    var isPlay = true
        @JvmName("setPlayValue") set(value) {
            if (field == value) return
            field = value
            doPlay(value)
        }

    fun setPlay(value: Boolean) {
        isPlay = value
    }

    fun start() {
        check(!isRunning) { "script is running" }
        isRunning = true
        isCancelled = false
        isFinished = false
        doStart()
    }

    fun cancel() {
        if (!isRunning) return
        isCancelled = true
        doCancel()
        finish()
    }

    /** Ends the script and tells the listeners. */
    fun finish() {
        if (!isRunning) return
        isRunning = false
        isFinished = true
        doFinish()
        onFinishCallback?.onEvent(this)
        onFinishSignal.dispatch(ScriptEvent(this))
    }

    open fun dispose() {
        cancel()
        onFinishSignal.removeAll()
        onFinishCallback = null
    }

    protected open fun doStart() {}
    protected open fun doCancel() {}
    protected open fun doFinish() {}
    protected open fun doPlay(play: Boolean) {}
}

/** Finishes [delay] ms of ticker time after its start (time passes only while playing). */
open class TimerScript @JvmOverloads constructor(private var delay: Long = 0) : Script() {
    private var ticker: Ticker? = null
    private var elapsed = 0L
    private val tick = rs.lib.mp.event.EventListener<Event> {
        if (!isPlay) return@EventListener
        elapsed += ticker?.deltaMs ?: 0
        if (elapsed >= delay) finish()
    }

    fun setTicker(t: Ticker) {
        ticker = t
    }

    fun setDelay(ms: Long) {
        delay = ms
    }

    fun getDelay() = delay

    override fun doStart() {
        elapsed = 0
        val t = checkNotNull(ticker) { "no ticker" }
        t.onTick.add(tick)
    }

    override fun doFinish() {
        ticker?.onTick?.remove(tick)
    }
}

/** A [TimerScript] made with its delay. */
class DelayScript(delay: Long) : TimerScript(delay)
