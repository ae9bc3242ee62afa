/*
 * Draws the tooltip's frame: a filled body sized to the frame, plus a pointer sprite placed above
 * the body for bottom align or flipped below it for top align. The pointer is slid horizontally to
 * pointerX and kept inside the body's edges. Changing align or pointerX lays the frame out again
 * at once.
 */
package rs.lib.gl.ui

import rs.lib.mp.pixi.FilledRect
import rs.lib.mp.pixi.LightSprite
import rs.lib.mp.pixi.SkinContainer

class TooltipFrame(private val pointer: LightSprite) : SkinContainer() {

	private var align = Tooltip.getAlignBottom()

	private val body = FilledRect()

	private var pointerX: Float = Float.NaN

	init {
		addChild(body)
		addChild(pointer)
	}

	fun getPointer(): LightSprite {
		return this.pointer
	}

	fun setAlign(value: Int) {
		if (align == value) return
		this.align = value
		layout()
	}

	fun setPointerX(value: Float) {
		pointerX = value
		layout()
	}

	override fun setColor(value: Int) {
		body.color = value
		pointer.colorLight = value;
	}

	override fun layout() {
		// Layout waits until the frame has a width.
		if (width.isNaN()) return
		if (align == Tooltip.getAlignBottom()) {
			pointer.scaleY = 1.0f
			pointer.y = -pointer.height
		} else if (align == Tooltip.getAlignTop()) {
			pointer.scaleY = -1.0f
			pointer.y = height + pointer.height
		} else {
			throw(Error("Unexpected align=" + align))
		}
		val pointerX = this.pointerX
		// With width 100 and pointer width 20, an unset pointerX gives 40. A pointerX of 95 is
		// clamped to 90, and 3 is raised to 10.
		val x = if (pointerX.isNaN()) width / 2 - pointer.width / 2 else maxOf(minOf(pointerX, width - pointer.width / 2), pointer.width / 2f)
		pointer.x = x
		body.setSize(width, height)
	}
}
