package app.landscape

import rs.lib.gl.ui.ButtonSkin
import rs.lib.gl.ui.Tooltip
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rectangle

/**
 * The callout that points at the landscape button with a title ("Landscape collection"). It stays
 * up for [SHOW_MS] or until the user touches it or taps the button, which accepts it. On closing it
 * tells [onResult] a [ResultEvent] (accepted or dismissed) and then runs the ready action (the
 * caller opens the collection).
 */
class DiscoveryPopup(private val controller: LandscapeButtonController, private val onReady: Runnable) {
    class ResultEvent(@JvmField val popup: DiscoveryPopup, @JvmField val result: Int) : Event("result")

    @JvmField
    val onResult = EventSignal<Event>()
    /** [SKIN_DEFAULT] highlights the landscape button while the callout is up. */
    @JvmField
    var skinMode = SKIN_DEFAULT
    private var title: String? = null
    private var tooltip: Tooltip? = null
    private var accepted = false
    private var closed = false
    private val buttonListener = EventListener<Event> {
        accepted = true
        tooltip?.hide()
    }
    private val tooltipListener = EventListener<Any> {
        close(if (accepted || tooltip?.state == Tooltip.STATE_ACTIVE) RESULT_ACCEPTED else RESULT_DISMISSED)
    }

    fun setTitle(value: String?) {
        title = value
    }

    fun show() {
        val button = controller.getButton()
        val tooltip = Tooltip()
        tooltip.text = title
        tooltip.setMotionDuration(SHOW_MS)
        tooltip.setTarget(button)
        tooltip.onChange.add(tooltipListener)
        this.tooltip = tooltip
        tooltip.show()
        controller.getLandscapeView().addChild(tooltip)
        val p = Point()
        button.localToGlobal(p, p)
        tooltip.placeAtTarget(Rectangle(p.x, p.y, button.width, button.height))
        button.onAction.add(buttonListener)
        if (skinMode == SKIN_DEFAULT) (button.defaultSkin as? ButtonSkin)?.startHighlight()
    }

    private fun close(result: Int) {
        if (closed) return
        closed = true
        val button = controller.getButton()
        button.onAction.remove(buttonListener)
        if (skinMode == SKIN_DEFAULT) (button.defaultSkin as? ButtonSkin)?.unhighlight()
        tooltip?.onChange?.remove(tooltipListener)
        tooltip = null
        onResult.dispatch(ResultEvent(this, result))
        onReady.run()
    }

    companion object {
        const val SKIN_DEFAULT = 0
        const val RESULT_DISMISSED = 0
        const val RESULT_ACCEPTED = 1
        const val SHOW_MS = 4000L
    }
}
