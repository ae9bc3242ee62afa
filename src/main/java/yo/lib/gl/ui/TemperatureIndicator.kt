/*
 * Shows the moment model's temperature as a centred label and turns a press followed by a release
 * on itself into an onAction dispatch. The label exists only after setFontStyle, so update and
 * doContentLayout return early until then. The model and motion listeners are added when the
 * indicator joins the stage and removed when it leaves, so the text refreshes only while it is on
 * a stage.
 */
package yo.lib.gl.ui

import app.font.TextLabel
import rs.lib.gl.ui.SkinnedContainer
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.RsMotionEvent
import text.FontStyle
import yo.lib.mp.model.location.moment.MomentModel
import yo.lib.mp.model.weather.WeatherUtil
import kotlin.math.floor

/**
 * The big temperature of the moment on the HUD. A tap dispatches onAction (the folder opens or
 * closes).
 */
class TemperatureIndicator(private val momentModel: MomentModel) : SkinnedContainer() {
    @JvmField
    val onAction = EventSignal<Any?>()
    @JvmField
    val onExpandableChange = onVisibleChange
    private var label: TextLabel? = null
    private var fontStyle: FontStyle? = null
    private val changeListener = EventListener<Any?> { update() }
    /**
     * A tap counts only when the release follows a press and still hits the indicator. Every
     * motion event is consumed here, whether or not it makes a tap.
     */
    private val motionListener = EventListener<RsMotionEvent> { e ->
        if (e.isDown) isPressed = true
        if (e.isUp) {
            val hit = isPressed && isHit()
            isPressed = false
            if (hit) onAction.dispatch(null)
        }
        e.consumed = true
    }

    init {
        name = "temperatureIndicator"
        isInteractive = true
    }

    fun setFontStyle(value: FontStyle) {
        fontStyle = value
        // A new style rebuilds the label, and the old one is taken off first so two labels never
        // stack.
        label?.let { removeChild(it) }
        label = TextLabel(value).also { addChild(it) }
        update()
    }

    fun getLabel(): TextLabel? = label

    /** It opens the inspector while shown. */
    fun isExpandable() = isVisible

    private fun update() {
        val label = label ?: return
        label.setText(WeatherUtil.formatTemperature(momentModel.weather, false, false))
        // Colour and alpha come from the stage's UI manager, so off stage only the text is
        // refreshed.
        stage?.let {
            label.setColor(it.uiManager.getColor("color"))
            label.setAlpha(it.uiManager.getAlpha("alpha"))
        }
        invalidate()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        momentModel.onChange.add(changeListener)
        onMotion.add(motionListener)
        update()
    }

    override fun doStageRemoved() {
        momentModel.onChange.remove(changeListener)
        onMotion.remove(motionListener)
        super.doStageRemoved()
    }

    override fun doContentLayout() {
        val label = label ?: return
        // The label is centred and floored to whole pixels: width 100 with a label 30 wide gives x
        // 35.
        label.setX(floor(width / 2 - label.width / 2))
        label.setY(floor(height / 2 - label.height / 2))
    }
}
