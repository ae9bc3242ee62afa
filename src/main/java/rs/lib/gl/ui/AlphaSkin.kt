package rs.lib.gl.ui

import rs.lib.mp.gl.display.Applicable
import rs.lib.mp.pixi.Container
import rs.lib.mp.pixi.DisplayObject

/**
 * A skin drawing [image] at [skinAlpha] (more when pressed). Over a bright part of the landscape
 * (a HUD read conflict) it darkens to at least [conflictAlpha]; highlighted, it is fully opaque.
 */
open class AlphaSkin @JvmOverloads constructor(val image: DisplayObject? = null) : Container(), IPressable, Applicable {
    var skinAlpha = 0f
        set(value) {
            field = value
            update()
        }
    var pressedAlpha = 0.5f
    var conflictAlpha = 0.4f
    var isHudConflict = false
        private set
    var isPressed = false
        private set
    var isHighlighted = false
        private set

    init {
        image?.let { addChild(it) }
        update()
    }

    fun setHudConflict(value: Boolean) {
        if (isHudConflict == value) return
        isHudConflict = value
        update()
    }

    override fun setPressed(value: Boolean) {
        if (isPressed == value) return
        isPressed = value
        update()
    }

    fun startHighlight() {
        isHighlighted = true
        update()
    }

    fun stopHighlight() {
        isHighlighted = false
        update()
    }

    override fun setSize(width: Float, height: Float) {
        super.setSize(width, height)
        image?.setSize(width, height)
    }

    override fun apply() = update()

    /** The alpha the image is drawn at. */
    val effectiveAlpha: Float
        get() = when {
            isHighlighted -> 1f
            isPressed -> maxOf(skinAlpha, pressedAlpha)
            isHudConflict -> maxOf(skinAlpha, conflictAlpha)
            else -> skinAlpha
        }

    protected open fun update() {
        image?.alpha = effectiveAlpha
    }
}
