package app.landscape

import app.font.TextLabel
import rs.lib.mp.gl.ui.Control
import text.FontStyle

/**
 * Last line of the info flow: a label in the theme's small font, hidden while it has no text.
 */
class LabelPanel(private val host: HudScreen) : Control() {
    private var label: TextLabel? = null

    init {
        name = "labelPanel"
        isVisible = false
    }

    fun setFontStyle(value: FontStyle) {
        label?.let { removeChild(it) }
        label = TextLabel(value).also { addChild(it) }
        invalidate()
    }

    override fun doLayout() {
        val label = label ?: return
        label.setMaxWidth(width)
        setSizeInternal(width, label.height, false)
    }
}
