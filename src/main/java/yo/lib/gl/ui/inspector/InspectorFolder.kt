package yo.lib.gl.ui.inspector

import rs.lib.gl.ui.ColoredSkin
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.gl.ui.Control
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Rectangle
import kotlin.math.floor

/**
 * The inspector's folder on the right of the HUD: a header (the temperature indicator) that is
 * always shown, and the inspector panel that unfolds below it as the phase goes from 0 to 1.
 */
class InspectorFolder(private val header: Control, private val panel: Control) : Control() {
    /** The background behind header and panel, set by the theme; put in place at the next layout. */
    @JvmField
    var skin: ColoredSkin? = null
    private var shownSkin: DisplayObject? = null

    /** Dispatched when the folder is tapped (its header), after it opened or closed. */
    @JvmField
    val onAction = EventSignal<Event>()
    var isOpen = false
        set(value) {
            if (field == value) return
            field = value
            phase = if (value) 1f else 0f
        }
    var phase = 0f
        set(value) {
            field = value
            panel.isVisible = value > 0
            invalidate()
        }
    private val clip = Rectangle()

    init {
        name = "inspectorFolder"
        addChild(header)
        addChild(panel)
        panel.isVisible = false
    }

    override fun doLayout() {
        val skin = skin
        if (skin !== shownSkin) {
            shownSkin?.let { removeChild(it) }
            shownSkin = skin
            if (skin != null) addChildAt(skin, 0)
        }
        header.validate()
        panel.validate()
        val w = maxOf(header.width, panel.width)
        header.setX(floor(w - header.width))
        panel.setY(header.height)
        val h = header.height + panel.height * phase
        skin?.let { it.setSize(w, h); it.isVisible = phase > 0 }
        clip.setX(0f); clip.setY(0f); clip.setWidth(w); clip.setHeight(h)
        setClipRect(clip)
        setSizeInternal(w, h, false)
    }
}
