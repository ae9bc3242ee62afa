/*
 * Each renderer frame divides the elapsed wall-clock time by the duration to get a fraction t from
 * 0 to 1. That fraction drives the scale, through the interpolator, and also the alpha. start()
 * attaches the popup to host and needs host to be on a stage, since it reaches the renderer from
 * there. At t = 1 the popup detaches and disposes itself.
 */
package ui

import animation.Interpolator
import animation.Interpolators
import app.font.TextLabel
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.ui.ControlTheme
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A text that grows from startScale to endScale over the duration on the host, fading out in its
 * last third (onFadeOut), then removes itself (onFinish).
 */
class TextPopup(theme: ControlTheme, private val host: DisplayObjectContainer) : Container() {
    private val textField = TextLabel(theme.mediumFontStyle)
    private val onFadeOut = EventSignal<Any?>()
    private val onFinish = EventSignal<Any?>()
    private var interpolator: Interpolator = Interpolators.LINEAR
    private var startScale = 1f
    private var endScale = 1f
    private var duration = 1000L
    /**
     * Holds the alpha set from outside; apply scales it and writes through super.setAlpha, so the
     * fade leaves this value intact.
     */
    private var targetAlpha = 1f
    private var elapsed = 0L
    private var lastMs = 0L
    private var fading = false
    private val frameListener = EventListener<Event> { tick() }

    init {
        addChild(textField)
    }

    fun getTextField(): TextLabel = textField

    fun getOnFadeOut(): EventSignal<Any?> = onFadeOut

    fun getOnFinish(): EventSignal<Any?> = onFinish

    fun setInterpolator(value: Interpolator) {
        interpolator = value
    }

    fun setStartScale(value: Float) {
        startScale = value
    }

    fun setEndScale(value: Float) {
        endScale = value
    }

    fun setDuration(value: Long) {
        duration = value
    }

    override fun setColor(value: Int) {
        super.setColor(value)
        textField.setColor(value)
    }

    override fun setAlpha(value: Float) {
        targetAlpha = value
        super.setAlpha(value)
    }

    fun start() {
        host.addChild(this)
        // Centres the label on the popup's origin, so scaling grows it around that point.
        textField.setX(-textField.width / 2)
        textField.setY(-textField.height / 2)
        elapsed = 0
        lastMs = System.currentTimeMillis()
        apply(0f)
        requireStage().renderer.onFrame.add(frameListener)
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        elapsed += now - lastMs
        lastMs = now
        // For example, a duration of 900 with 600 elapsed gives t of about 0.667, where fading
        // starts; any overrun clamps to 1.
        val t = (elapsed.toFloat() / duration).coerceIn(0f, 1f)
        apply(t)
        // The fading flag makes onFadeOut fire only once.
        if (!fading && t >= 2 / 3f) {
            fading = true
            onFadeOut.dispatch(null)
        }
        if (t >= 1f) finish()
    }

    private fun apply(t: Float) {
        setScale(startScale + (endScale - startScale) * interpolator.getInterpolation(t))
        // Alpha holds at targetAlpha until t = 2/3; then (1 - t) * 3 falls from 1 to 0, giving 0.6
        // at t = 0.8.
        super.setAlpha(if (t < 2 / 3f) targetAlpha else targetAlpha * (1 - t) * 3)
    }

    private fun finish() {
        // Runs before removeChild, while the popup is still under host and its stage can still be
        // reached.
        stage?.renderer?.onFrame?.remove(frameListener)
        host.removeChild(this)
        onFinish.dispatch(null)
        dispose()
    }

    companion object {
        @JvmStatic
        fun defaultInterpolator(): Interpolator = Interpolators.defaultInterpolator()
    }
}
