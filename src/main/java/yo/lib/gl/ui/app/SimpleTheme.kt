/*
 * Builds a button theme sized by the UI manager's scale. The constructor reads that scale, derives
 * small and medium font sizes from it and the device screen-size flags, and loads a nine-slice
 * texture from the "round-rect" entry of the current thread's UI atlas. That atlas must already be
 * set on CoreStage.threadInstance, or checkNotNull throws. When a Button is initialised,
 * InitButton applies the shared padding and size defaults, then wraps the shared nine-slice
 * textures in a new Skin for that button.
 */
package yo.lib.gl.ui.app

import text.FontStyle
import device.DeviceFlags
import kotlin.math.roundToInt
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.Skin
import rs.lib.mp.gl.display.Image
import rs.lib.mp.gl.ui.Control
import rs.lib.mp.gl.ui.ControlTheme
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.pixi.Rectangle
import app.skin.NineSliceSkin
import yo.lib.mp.gl.core.CoreStage

class SimpleTheme(uiManager: UiManager) : ControlTheme() {
    private var scale = 1f
    private val roundRectSkinTextures: NineSliceSkin


    init {
        // Scale must be set first, because the font sizes and skin rectangle below multiply by it.
        scale = uiManager.scale
        addInitializer(InitButton(), Button::class)
        smallFontStyle = FontStyle(PRIMARY_FONT_NAME, getSmallFontSize())
        mediumFontStyle = FontStyle(PRIMARY_FONT_NAME, getMediumFontSize())

        val uiAtlas = checkNotNull(CoreStage.threadInstance.uiAtlas)
        val roundRect = checkNotNull(uiAtlas.getTexture("round-rect"))
        val r = 12f
        // With scale 2 this gives Rectangle(24, 24, 8, 10). The textures are built once and shared
        // by every button skin.
        roundRectSkinTextures = NineSliceSkin(roundRect, Rectangle(r * scale, r * scale, 4 * scale, 5 * scale))
    }

    override fun doDispose() {
    }

    private inner class InitButton() : ControlInitializer() {
        override fun init(control: Control) {
            val button = control as Button
            // defaultInitButton then sets fontStyle to mediumFontStyle, so buttons end up with the
            // medium style.
            button.fontStyle = smallFontStyle
            defaultInitButton(button)
            val skin = Skin(Image(roundRectSkinTextures))
            skin.name = "skin"
            skin.color = 0x4876a5
            skin.alpha = 0.8f
            skin.borderAlpha = 0.4f
            button.defaultSkin = skin
        }
    }

    private fun defaultInitButton(button: Button) {
        // Every size is multiplied by scale. With scale 2, the horizontal padding is 8 and the
        // minimum size is 84 by 84.
        button.paddingLeft = 4 * scale
        button.paddingRight = 4 * scale
        button.paddingTop = 8 * scale
        button.paddingBottom = 8 * scale
        button.cornerRadius = 6 * scale
        button.setMinWidth(42 * scale)
        button.setMinHeight(42 * scale)
        button.fontStyle = mediumFontStyle
        button.alphaProperty = "alpha"
        button.colorProperty = "color"
    }

    private fun getMediumFontSize(): Int {
        // With scale 1.5 on a large screen, 21 * 1.5 = 31.5 rounds to 32. Otherwise 27.
        return if (DeviceFlags.isLargeScreen || DeviceFlags.isXLargeScreen) {
            (21 * scale).roundToInt()
        } else {
            (18 * scale).roundToInt()
        }
    }


    private fun getSmallFontSize(): Int {
        // With scale 1.5 on a small screen, 15 * 1.5 = 22.5 rounds to 23. Otherwise 25.5 rounds to
        // 26.
        return if (DeviceFlags.isSmallScreen) {
            (15 * scale).roundToInt()
        } else {
            (17 * scale).roundToInt()
        }
    }

    companion object {
        private const val PRIMARY_FONT_NAME = "sans-serif"
    }
}
