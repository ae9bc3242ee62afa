/*
 * Shows one label with one of three texts: the moment's weather description, "Loading" before any
 * weather is present, or "Error" when error feedback is on and the current weather load failed. An
 * empty text hides the panel. The label is made in doInit from the theme's small font. update runs
 * when the panel joins the stage and on each model change until it is removed. A press followed by
 * a release that still hits the panel dispatches onErrorAction while the error is shown, and
 * onAction otherwise.
 */
package yo.lib.gl.ui.weather

import app.font.TextLabel
import locale.RtlConfig
import rs.lib.gl.ui.SkinnedContainer
import rs.lib.mp.RsError
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.RsMotionEvent
import yo.lib.mp.model.location.moment.MomentModel
import kotlin.math.floor

/**
 * The moment's weather in words on the info flow. When editable, a tap dispatches onAction with
 * "currentSettings"; with error feedback on and the last load failed, it shows the error and a tap
 * dispatches onErrorAction instead.
 */
class WeatherStatePanel(private val momentModel: MomentModel) : SkinnedContainer() {
    @JvmField
    var showWeatherErrorFeedback = false
    @JvmField
    val onAction = EventSignal<String>()
    @JvmField
    val onErrorAction = EventSignal<Any?>()
    private var editable = false
    private var label: TextLabel? = null
    private var showsError = false
    private val changeListener = EventListener<Any?> { update() }
    private val motionListener = EventListener<RsMotionEvent> { onTouch(it) }

    init {
        name = "weatherStatePanel"
    }

    fun setEditable(value: Boolean) {
        editable = value
        // Editability also switches whether the panel is interactive.
        isInteractive = value
    }

    /**
     * This is the error of the current weather's load task, or null when there is no task or no
     * error.
     */
    fun getCurrentError(): RsError? = momentModel.location.weather.current.loadTask?.error

    /** Forgets a press in progress, so the release is not taken as a tap. */
    fun cancelPress() {
        isPressed = false
    }

    private fun onTouch(e: RsMotionEvent) {
        if (e.isDown) isPressed = true
        // A release without a prior press is ignored. A press released off the panel is dropped
        // without a dispatch, and that early return also leaves the event unconsumed.
        if (e.isUp && isPressed) {
            isPressed = false
            if (!isHit()) return
            if (showsError) onErrorAction.dispatch(null) else onAction.dispatch("currentSettings")
        }
        e.consumed = true
    }

    private fun update() {
        val label = label ?: return
        val error = getCurrentError()
        showsError = showWeatherErrorFeedback && error != null
        val weather = momentModel.weather
        val text = when {
            showsError -> RtlConfig.localize("Error")
            weather.have -> weather.description ?: ""
            else -> RtlConfig.localize("Loading")
        }
        label.setText(text)
        // Weather that is present but has no description gives "", which hides the panel.
        isVisible = text.isNotEmpty()
        stage?.uiManager?.let {
            label.setColor(it.getColor("color"))
            label.setAlpha(it.getAlpha("alpha"))
        }
        invalidate()
    }

    override fun doInit() {
        val theme = checkNotNull(stage).uiManager.getTheme()
        label = TextLabel(theme.smallFontStyle).also { addChild(it) }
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
        val density = checkNotNull(stage).uiManager.getDensity()
        // The padding is 8 density units, floored. At density 1.5 it is 12, so the panel is 24
        // wider and 24 taller than the label.
        val pad = floor(8 * density)
        label.setX(pad)
        label.setY(pad)
        setSizeInternal(label.width + 2 * pad, label.height + 2 * pad, false)
    }
}
