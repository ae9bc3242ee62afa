package rs.lib.gl.ui

import rs.lib.mp.pixi.DisplayObject

/**
 * A skin tinting [image] with a colour and alpha, one pair normal and one pressed. Each is a fixed
 * value or the name of a style value of the stage's UI manager, read when the skin is applied.
 */
open class ColoredSkin @JvmOverloads constructor(image: DisplayObject? = null) : ButtonSkin(image) {
    private var alphaName: String? = null
    private var colorName: String? = null
    private var pressedAlphaName: String? = null
    private var pressedColorName: String? = null
    private var alphaValue = 1f
    private var colorValue = 0xffffff
    private var pressedAlphaValue = 1f
    private var pressedColorValue = 0xffffff

    fun setAlphaName(key: String?) { alphaName = key; update() }
    fun setColorName(key: String?) { colorName = key; update() }
    fun setPressedAlphaName(key: String?) { pressedAlphaName = key; update() }
    fun setPressedColorName(key: String?) { pressedColorName = key; update() }
    fun setAlphaValue(v: Float) { alphaValue = v; update() }
    fun setColorValue(v: Int) { colorValue = v; update() }
    fun setPressedAlphaValue(v: Float) { pressedAlphaValue = v; update() }
    fun setPressedColorValue(v: Int) { pressedColorValue = v; update() }

    private fun style(key: String?): Number? = key?.let { stage?.uiManager?.getStyleValue(it) as Number? }

    override fun update() {
        val image = image ?: return
        if (isPressed) {
            image.alpha = style(pressedAlphaName)?.toFloat() ?: pressedAlphaValue
            image.color = style(pressedColorName)?.toInt() ?: pressedColorValue
        } else {
            image.alpha = if (isHighlighted) 1f else style(alphaName)?.toFloat() ?: alphaValue
            image.color = style(colorName)?.toInt() ?: colorValue
        }
    }

    override fun doStageAdded() = update()
}

/** A skin of an image with a fill colour, alpha and border alpha. */
open class Skin(val image: DisplayObject) : rs.lib.mp.pixi.Container() {
    var borderAlpha = 1f

    init {
        addChild(image)
    }

    override fun setColor(value: Int) {
        super.setColor(value)
        image.color = value
    }

    override fun setSize(width: Float, height: Float) = image.setSize(width, height)
}
