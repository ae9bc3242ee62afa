/*
 * Makes a skin blink by toggling the inherited highlight on each tick of a 500 ms timer;
 * stopBlinking stops the timer and clears the highlight, and disposal stops blinking before the
 * parent's cleanup.
 */
package rs.lib.gl.ui

import rs.lib.mp.pixi.DisplayObject

/** A button's skin that can blink: every 500 ms it toggles the highlight. Every [ColoredSkin] is one. */
open class ButtonSkin @JvmOverloads constructor(image: DisplayObject? = null) : AlphaSkin(image) {
    var isBlinking = false
        private set
    private var blinkTimer: time.DelayedTimer? = null

    fun startBlinking() {
        // A second start is ignored, so only one timer runs.
        if (isBlinking) return
        isBlinking = true
        val t = time.DelayedTimer(500)
        t.onTick.add { if (isHighlighted) stopHighlight() else startHighlight() }
        t.start()
        blinkTimer = t
    }

    fun stopBlinking() {
        if (!isBlinking) return
        isBlinking = false
        blinkTimer?.stop()
        blinkTimer = null
        // Whatever phase the blink was in, it ends unhighlighted.
        stopHighlight()
    }

    fun unhighlight() = stopHighlight()

    override fun doDispose() {
        stopBlinking()
        super.doDispose()
    }
}
