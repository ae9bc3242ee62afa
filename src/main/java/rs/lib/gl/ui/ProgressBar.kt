/*
 * Draws a horizontal bar as two quads: the background fills the control and the bar's width is the
 * filled fraction of it, both set in doLayout. Progress setters clamp their input and invalidate,
 * so the next layout resizes the bar.
 */
package rs.lib.gl.ui

import rs.lib.mp.gl.ui.Control
import rs.lib.mp.pixi.Quad

/** A horizontal bar filled to [getProgress] percent over a background. */
class ProgressBar : Control() {
    private val background = Quad()
    private val bar = Quad()
    private var progress = 0f

    init {
        addChild(background)
        addChild(bar)
    }

    /**
     * Tints only the bar; the background keeps its own colour from setBackgroundColor.
     */
    override fun setColor(value: Int) {
        bar.color = value
    }

    fun setBackgroundColor(value: Int) {
        background.color = value
    }

    fun setColorAlpha(value: Float) {
        bar.alpha = value
    }

    fun setBackgroundAlpha(value: Float) {
        background.alpha = value
    }

    fun getProgress() = progress

    /** 0 .. 100. */
    fun setProgress(value: Float) {
        // Clamped to 0..100, so 150 shows a full bar and -5 an empty one.
        progress = value.coerceIn(0f, 100f)
        invalidate()
    }

    override fun doLayout() {
        background.setSize(width, height)
        // Example: width 200 and progress 25 give a bar 50 wide.
        bar.setSize(width * progress / 100, height)
    }
}

/** A progress bar shown as a value of 0 .. 1 (or [percent]), with its own colours. */
class ProgressIndicator : Control() {
    private val background = Quad()
    private val bar = Quad()

    var backgroundColor: Int
        get() = background.color
        set(v) {
            background.color = v
        }

    var value = 0f
        set(v) {
            // Clamped to 0..1 and invalidated, so the bar resizes on the next layout.
            field = v.coerceIn(0f, 1f)
            invalidate()
        }

    var percent: Float
        get() = value * 100
        set(v) {
            // Stored as a fraction: 40 becomes 0.4, and 120 is clamped to 1.
            value = v / 100
        }

    init {
        addChild(background)
        addChild(bar)
    }

    override fun setColor(value: Int) {
        super.setColor(value)
        bar.color = value
    }

    override fun doLayout() {
        background.setSize(width, height)
        // Example: width 300 and value 0.5 give a bar 150 wide.
        bar.setSize(width * value, height)
    }
}
