/*
 * Plays a clock chime on the town clock controller's ticker. doStart plays the melody, if any, and
 * starts waiting for its length. Each tick then subtracts the elapsed time, and once the wait runs
 * out it either plays the next strike or, after the last one, finishes, which unhooks the ticker.
 */
package yo.lib.sound.town

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.script.Script

/**
 * Strikes the hour on the controller's ticker: the melody first when there is one ([melodyMs]
 * long), then [strikeCount] strikes 2 s apart.
 */
class ChimesScript(private val controller: TownClockSoundController) : Script() {
    @JvmField var strikeCount = 0
    @JvmField var melodyName: String? = null
    @JvmField var melodyMs = 0L
    /**
     * What remains of the current pause before the next step, in milliseconds.
     */
    private var waitMs = 0L
    /**
     * Strikes played since the last start.
     */
    private var struck = 0
    private val tick = EventListener<Event> { step(controller.ticker.deltaMs) }

    override fun doStart() {
        struck = 0
        // With no melody the wait is zero, so the first tick plays the first strike.
        waitMs = 0
        melodyName?.let {
            controller.startSound(it)
            waitMs = melodyMs
        }
        controller.ticker.onTick.add(tick)
    }

    private fun step(deltaMs: Long) {
        // Ticks are ignored while the script is not playing.
        if (!isPlay) return
        waitMs -= deltaMs
        // Example without a melody and three strikes: strikes play at about 0, 2 and 4 s, and the
        // script finishes about 6 s in.
        if (waitMs > 0) return
        // With strikeCount 0 the script finishes on the first tick after the melody.
        if (struck == strikeCount) {
            finish()
            return
        }
        controller.startSound("chimes_strike")
        struck++
        waitMs = STRIKE_MS
    }

    override fun doFinish() {
        controller.ticker.onTick.remove(tick)
    }

    companion object {
        const val STRIKE_MS = 2000L
    }
}
