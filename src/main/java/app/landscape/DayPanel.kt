/*
 * Shows the day of the app's moment as a short label and hides itself while the moment is live.
 * The label is created in doInit. The panel listens for moment changes only while it is on stage,
 * and each change reruns update. update sets the text, colour and alpha, then invalidates so that
 * doLayout resizes the panel to fit the label.
 */
package app.landscape

import app.font.TextLabel
import locale.RtlConfig
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.Control
import java.text.SimpleDateFormat
import java.util.TimeZone
import kotlin.math.floor

/**
 * The day the HUD shows, e.g. "Wed, Dec 16", while the moment is away from now; hidden when live.
 */
class DayPanel(private val host: HudScreen) : Control() {
    private val moment = host.app.glModel.getMomentModel().moment
    private var label: TextLabel? = null
    private val momentListener = EventListener<Any?> { update() }

    init {
        name = "dayPanel"
    }

    private fun update() {
        // update can run before doInit has made the label, and in that case it does nothing.
        val label = label ?: return
        val live = moment.isLive()
        isVisible = !live
        if (live) return
        val format = SimpleDateFormat("EEE, MMM d", RtlConfig.toJavaLocale(RtlConfig.getLocale()))
        // With the zone set to UTC, the formatter adds no offset, so the label shows the fields of
        // getLocalTimeMs exactly as they are.
        format.timeZone = TimeZone.getTimeZone("UTC")
        label.setText(format.format(moment.getLocalTimeMs()))
        stage?.uiManager?.let {
            label.setColor(it.getColor("color"))
            label.setAlpha(it.getAlpha("alpha"))
        }
        invalidate()
    }

    override fun doInit() {
        label = TextLabel(checkNotNull(stage).uiManager.getTheme().mediumFontStyle).also { addChild(it) }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        moment.onChange.add(momentListener)
        // This runs update at once, so the label matches the current moment without waiting for a
        // change.
        update()
    }

    override fun doStageRemoved() {
        moment.onChange.remove(momentListener)
        super.doStageRemoved()
    }

    override fun doLayout() {
        val label = label ?: return
        label.setX(0f)
        label.setY(0f)
        // The size is floored to whole pixels, so a label 97.6 wide gives a panel 97 wide.
        setSizeInternal(floor(label.width), floor(label.height), false)
    }
}
