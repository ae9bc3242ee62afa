package rs.lib.gl.ui

import app.font.TextLabel
import layout.HorizontalLayout

/** A text label in a row layout, so paddings can be set around it. */
class TextContainer(val txt: TextLabel) : LayoutContainer(HorizontalLayout()) {
    init {
        addChild(txt)
    }

    fun setText(value: String?) {
        txt.text = value
        invalidate()
    }
}
