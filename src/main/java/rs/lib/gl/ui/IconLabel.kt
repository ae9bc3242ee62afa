/*
 * Shows a sprite made from the texture and a text label side by side, placed by a horizontal
 * layout that centres them across the row; setColorLight tints both with one colour.
 */
package rs.lib.gl.ui

import app.font.TextLabel
import format.LabelFormat
import layout.HorizontalLayout
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture

/** An icon and a text label in a row, tinted together. */
class IconLabel(texture: Texture?, val txt: TextLabel) : LayoutContainer(HorizontalLayout().apply { setAlign(Layout.ALIGN_CENTER) }) {
    val icon = Sprite(texture)
    private val textFormat = LabelFormat()

    init {
        addChild(icon)
        addChild(txt)
    }

    fun getTextFormat(): LabelFormat = textFormat

    fun setSpacing(value: Float) {
        // The gap lives in the layout, so the container is invalidated to run the layout again.
        layout.setGap(value)
        invalidate()
    }

    fun setColorLight(value: Int) {
        icon.color = value
        txt.color = value
    }
}
