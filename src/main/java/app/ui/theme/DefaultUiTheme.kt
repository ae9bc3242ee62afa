/*
 * Sets up the app's default control styling by reading the UI manager's scale, registering one
 * initializer per control class, loading shared skin slices and textures from the stage's UI
 * atlas, and building six font styles from device-dependent sizes. Some registrations also carry a
 * variant name such as "game-button" or "background". Each initializer is an inner class, so when
 * it runs on a control it reads the outer scale, font styles and pre-sliced skins, casts the
 * control to its expected type, and attaches skins, paddings, sizes and fonts. Many skins refer to
 * colors and alphas by name ("backgroundColor", "darkBackgroundAlpha", "focusColor") rather than
 * fixing them here. The factory methods at the end build a new skin object on each call.
 */
package app.ui.theme

import common.BuildConfig
import app.chart.TempChart
import device.DeviceFlags
import app.event.ThemeChangeEvent
import app.extra.ExtraWidget
import app.font.TextLabel
import app.landscape.ForecastTile
import app.landscape.HeaderLayout
import app.landscape.HeaderLocationButton
import app.landscape.LandscapePanel
import app.landscape.LocationSearchWidget
import app.landscape.ReportWeatherButton
import app.landscape.ThemedBackground
import locale.RtlConfig
import math.MathUtil
import app.skin.NineSliceSkin
import app.skin.StretchSkin
import text.FontStyle
import kotlin.math.floor
import rs.lib.gl.ui.Button
import rs.lib.gl.ui.ColoredSkin
import rs.lib.gl.ui.SkinnedContainer
import rs.lib.gl.ui.Tooltip
import rs.lib.gl.ui.TooltipFrame
import rs.lib.mp.gl.display.NineSliceImage
import rs.lib.mp.gl.display.StretchImage
import rs.lib.mp.gl.ui.Control
import rs.lib.mp.gl.ui.ControlTheme
import rs.lib.mp.gl.ui.UiManager
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Quad
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.Sprite
import rs.lib.mp.pixi.Texture
import yo.lib.gl.ui.TemperatureIndicator
import yo.lib.gl.ui.TimeIndicator
import yo.lib.gl.ui.TimeLabel
import yo.lib.gl.ui.crumbBar.CrumbBar
import yo.lib.gl.ui.forecastPanel.DayTile
import yo.lib.gl.ui.forecastPanel.DayTileSeparator
import yo.lib.gl.ui.forecastPanel.DayTileSkin
import yo.lib.gl.ui.forecastPanel.ForecastPanel
import yo.lib.gl.ui.inspector.InspectorFolder
import yo.lib.gl.ui.inspector.classic.ClassicInspector
import yo.lib.gl.ui.inspector.phone.PhoneInspector
import yo.lib.gl.ui.timeBar.TimeBar
import yo.lib.gl.ui.weather.WeatherStatePanel
import yo.lib.mp.gl.core.CoreStage

/**
 * The scale is copied from uiManager once, in init. Every size computed here uses that copy, so
 * later changes to the manager's scale are not picked up.
 */
class DefaultUiTheme(val uiManager: UiManager) : ControlTheme() {
    /**
     * Starts at 1 and is overwritten by the first statement of init, before any size getter below
     * is read. Every pixel value in this class is multiplied by it.
     */
    private var scale = 1f

    /**
     * Returns a rounded Int. For example, at scale 1.5 a phone gets round(18.0)=18 and other
     * devices get round(27.0)=27.
     */
    private val smallTimeFontSize: Int
        get() {
            return if (DeviceFlags.isPhone) {
                Math.round(12 * scale)
            } else {
                Math.round(18 * scale)
            }
        }

    /**
     * Backs temperatureFontStyle, which the temperature indicator and both inspectors share. At
     * scale 2 a phone gets 86 and every other device gets 100.
     */
    private val temperatureFontSize: Int
        get() {
            return if (DeviceFlags.isPhone) {
                Math.round(43 * scale)
            } else {
                Math.round(50 * scale)
            }
        }

    /**
     * The TV check comes first, so a TV takes 35 even though it is also not a phone. Only phones
     * get 29. At scale 2 the three sizes are 70 for TV, 84 for other non-phones and 58 for phones.
     */
    private val timeFontSize: Int
        get() {
            return if (DeviceFlags.isTv) {
                MathUtil.round(35 * scale)
            } else if (!DeviceFlags.isPhone) {
                MathUtil.round(42 * scale)
            } else {
                MathUtil.round(29 * scale)
            }
        }

    /**
     * Tablets and TVs get 21 and everything else gets 18, times scale. Backs mediumFontStyle,
     * which defaultInitButton puts on every button it sets up.
     */
    private val mediumFontSize: Int
        get() {
            return if (DeviceFlags.isTablet || DeviceFlags.isTv) MathUtil.round(21 * scale) else MathUtil.round(18 * scale)
        }

    /**
     * Phones get 15 and everything else gets 17, times scale. Backs smallFontStyle, used by
     * tooltips, the chart, the inspectors and day tiles.
     */
    private val smallFontSize: Int
        get() {
            return if (DeviceFlags.isPhone) MathUtil.round(15 * scale) else MathUtil.round(17 * scale)
        }

    /**
     * Checked in order: phone 16, TV 26, anything else 32. At scale 1.25, Math.round turns 20.0,
     * 32.5 and 40.0 into 20, 33 and 40.
     */
    private val ampmFontSize: Int
        get() {
            return if (DeviceFlags.isPhone) {
                Math.round(16 * scale)
            } else if (DeviceFlags.isTv) {
                Math.round(26 * scale)
            } else {
                Math.round(32 * scale)
            }
        }

    /**
     * Sets the shared button baseline: padding 4 vertical and 8 horizontal, gap 6, a visible
     * minimum of 33, and a larger 44 touch minimum, all scaled. Initializers call it first and
     * then override single fields, so it must not run after their overrides. It reads
     * mediumFontStyle, which is only assigned at the end of init, so it must not run before
     * construction finishes.
     */
    private fun defaultInitButton(b: Button) {
        b.setPaddingTop(4 * scale)
        b.setPaddingBottom(4 * scale)
        b.setPaddingLeft(8 * scale)
        b.setPaddingRight(8 * scale)
        b.setGap(6 * scale)
        b.setMinWidth(33 * scale)
        b.setMinHeight(33 * scale)
        b.minTouchWidth = 44 * scale
        b.minTouchHeight = 44 * scale
        b.setFontStyle(mediumFontStyle)
        b.setAlphaKey("alpha")
        b.setColorKey("color")
    }

    /**
     * These slicing definitions are built once in init and shared. Each control wraps them in its
     * own new StretchImage or NineSliceImage, so the slice data is reused but no display object is
     * shared between controls.
     */
    private val liveButtonBg: StretchSkin
    private val roundRectBg: NineSliceSkin
    private val roundTabBg: NineSliceSkin
    private val roundTabInvertedBg: NineSliceSkin
    private val timeStripeBg: StretchSkin
    /**
     * The cursor textures stay nullable. A missing atlas entry is stored as null instead of
     * stopping construction, unlike the skin textures, which are required.
     */
    private val cursorTexture: Texture?
    private val cursorShadowTexture: Texture?
    private val cursorDotTexture: Texture?
    private val cursorGlowTexture: Texture?

    init {
        // This must stay the first step, because the skin rectangles and every font size getter
        // below multiply by scale.
        scale = uiManager.getScale()
        // Plain Button and ReportWeatherButton both get the baseline button setup plus a
        // rounded-rect skin colored through the named background keys.
        addInitializer(BaseSkinInitializer(), Button::class)
        addInitializer(BaseSkinInitializer(), ReportWeatherButton::class)
        addInitializer(SmallFontInitializer(), ThemeChangeEvent::class)
        // The trailing string selects a variant of the same class, so one Button class gets
        // different setups for "game-button", "alarm-prompt-button", "yo-live-button" and the
        // others.
        addInitializer(GameButtonInitializer(), Button::class, "game-button")
        addInitializer(AlarmButtonInitializer(), Button::class, "alarm-prompt-button")
        addInitializer(LiveButtonInitializer(), Button::class, "yo-live-button")
        addInitializer(YoTransparentButtonInitializer(), Button::class, "yo-transparent-button")
        addInitializer(TvButtonInitializer(), Button::class, "tv-button")
        addInitializer(CloseButtonInitializer(), Button::class, "close-button")
        addInitializer(TooltipInitializer(), Tooltip::class)
        addInitializer(ToggleInitializer(), SkinnedContainer::class)
        addInitializer(TransparentSkinInitializer(), HeaderLocationButton::class)
        addInitializer(OffsetLabelInitializer(), HeaderLayout::class)
        // TimeLabel is registered with an initializer whose init does nothing.
        addInitializer(EmptyInitializer(), TimeLabel::class)
        addInitializer(TimeIndicatorInitializer(), TimeIndicator::class)
        addInitializer(InspectorFolderInitializer(), InspectorFolder::class)
        addInitializer(TemperatureIndicatorInitializer(), TemperatureIndicator::class)
        addInitializer(PhoneInspectorInitializer(), PhoneInspector::class)
        // PhoneInspector and ClassicInspector each get a plain entry and a "background" variant.
        // Only the variant attaches a rounded-rect skin.
        addInitializer(PhoneInspectorBackgroundInitializer(), PhoneInspector::class, "background")
        addInitializer(ClassicInspectorInitializer(), ClassicInspector::class)
        addInitializer(ClassicInspectorBackgroundInitializer(), ClassicInspector::class, "background")
        addInitializer(CrumbBarInitializer(), CrumbBar::class)
        addInitializer(RefreshIconInitializer(), ThemedBackground::class)
        addInitializer(ForecastSummaryInitializer(), TempChart::class)
        addInitializer(TimeBarInitializer(), TimeBar::class)
        addInitializer(ForecastPanelInitializer(), ForecastPanel::class)
        addInitializer(DayTileInitializer(), DayTile::class)
        addInitializer(DayTileSeparatorInitializer(), DayTileSeparator::class)
        addInitializer(DefaultSkinInitializer(), SkinnedContainer::class)
        addInitializer(WeatherStatePanelInitializer(), WeatherStatePanel::class)
        // ForecastTile and ExtraWidget share one initializer, which casts both to LandscapePanel.
        addInitializer(WeatherLabelInitializer(), ForecastTile::class)
        addInitializer(WeatherLabelInitializer(), ExtraWidget::class)
        addInitializer(ThemedControlInitializer(), LocationSearchWidget::class)

        // The atlas is read through CoreStage.threadInstance, so the theme has to be constructed
        // where that instance is available.
        val atlas = CoreStage.threadInstance.uiAtlas
        var texture = atlas.getTexture("live-button-up")
        // The `!!` makes construction throw if "live-button-up" is missing from the atlas.
        liveButtonBg = StretchSkin(texture!!, 15 * scale, 2 * scale, "horizontal")
        texture = atlas.getTexture("round-rect")
        // This slicing rectangle is scaled but not floored. The tab rectangles below are floored
        // to whole pixels, so at scale 1.5 they become 9, 9, 24, 9.
        var rect = Rectangle(12 * scale, 12 * scale, 4 * scale, 5 * scale)
        roundRectBg = NineSliceSkin(texture!!, rect)
        texture = atlas.getTexture("round-tab")
        rect = Rectangle(floor(6 * scale), floor(6 * scale), floor(16 * scale), floor(6 * scale))
        roundTabBg = NineSliceSkin(texture!!, rect)
        texture = atlas.getTexture("round-tab-inverted")
        rect = Rectangle(floor(6 * scale), floor(6 * scale), floor(16 * scale), floor(6 * scale))
        roundTabInvertedBg = NineSliceSkin(texture!!, rect)
        // This fails just like the `!!` lookups, but it throws an explicit IllegalStateException.
        texture = atlas.getTexture("time-stripe-round") ?: throw IllegalStateException("Required value was null.")
        timeStripeBg = StretchSkin(texture, 14 * scale, 5 * scale)
        // None of these four lookups is null-checked. TimeBarInitializer passes the results
        // straight to Sprite.
        cursorTexture = atlas.getTexture("cursor")
        cursorShadowTexture = atlas.getTexture("cursor-shadow")
        cursorDotTexture = atlas.getTexture("cursor-dot")
        cursorGlowTexture = atlas.getTexture("cursor-glow")
        // The font styles are built last, from getters that already see the manager's scale.
        // Initializers read these fields only when they run on a control.
        smallFontStyle = FontStyle(SANS_FONT_FAMILY, smallFontSize)
        mediumFontStyle = FontStyle(SANS_FONT_FAMILY, mediumFontSize)
        timeFontStyle = FontStyle("sans-serif-light", timeFontSize)
        ampmFontStyle = FontStyle("sans-serif", ampmFontSize)
        smallTimeFontStyle = FontStyle(SANS_FONT_FAMILY, smallTimeFontSize)
        temperatureFontStyle = FontStyle("sans-serif-light", temperatureFontSize)
    }

    /**
     * Declared open so SmallFontInitializer can extend it. The normal and pressed looks come from
     * the named keys "backgroundColor"/"backgroundAlpha" and their "dark" counterparts. The cast
     * means any control other than a Button throws ClassCastException.
     */
    private open inner class BaseSkinInitializer : ControlInitializer() {
        override fun init(control: Control) {
            val b = control as Button
            defaultInitButton(b)
            val child = NineSliceImage(roundRectBg)
            val skin = ColoredSkin(child)
            skin.name = "skin"
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.setPressedAlphaName("darkBackgroundAlpha")
            skin.setPressedColorName("darkBackgroundColor")
            b.defaultSkin = skin
        }
    }

    /**
     * The base setup runs first and the small font then replaces the medium one set by
     * defaultInitButton. Reversing the two steps would leave the medium font in place.
     */
    private inner class SmallFontInitializer : BaseSkinInitializer() {
        override fun init(control: Control) {
            super.init(control)
            (control as Button).setFontStyle(smallFontStyle)
        }
    }

    /**
     * Begins from the baseline, then raises the touch height to 60 and doubles the padding. It
     * clears both content keys and gives the button a white, fully opaque label instead.
     */
    private inner class GameButtonInitializer : ControlInitializer() {
        override fun init(control: Control) {
            val b = control as Button
            defaultInitButton(b)
            b.minTouchHeight = 60 * scale
            b.setPaddingTop(8 * scale)
            b.setPaddingBottom(8 * scale)
            b.setPaddingLeft(16 * scale)
            b.setPaddingRight(16 * scale)
            b.setAlphaKey(null)
            b.setColorKey(null)
            val style = TextLabel(mediumFontStyle)
            style.setColor(0xFFFFFF)
            style.setAlpha(1f)
            b.setLabel(style)

            val bitmap = NineSliceImage(roundRectBg)
            val skin = ColoredSkin(bitmap)
            skin.name = "skin"
            // This skin uses fixed values instead of named keys. The color is the same in both
            // states, and only the alpha drops from 0.8 to 0.6, so pressing just fades the
            // background.
            skin.setAlphaValue(0.8f)
            skin.setColorValue(0x113f6f)
            skin.setPressedColorValue(0x113f6f)
            skin.setPressedAlphaValue(0.6f)
            b.defaultSkin = skin
        }
    }

    /**
     * Uses the baseline with a uniform 8*scale padding on all four sides. The fixed-color skin
     * rises from alpha 0.4 to 0.8 when pressed, so pressing makes it more opaque.
     */
    private inner class AlarmButtonInitializer : ControlInitializer() {
        override fun init(control: Control) {
            val b = control as Button
            defaultInitButton(b)
            val dx = 8 * scale
            val dy = 8 * scale
            b.setPaddingLeft(dx)
            b.setPaddingRight(dx)
            b.setPaddingTop(dy)
            b.setPaddingBottom(dy)
            val bitmap = NineSliceImage(roundRectBg)
            val skin = ColoredSkin(bitmap)
            skin.name = "skin"
            skin.setAlphaValue(0.4f)
            skin.setColorValue(0x222222)
            skin.setPressedAlphaValue(0.8f)
            skin.setPressedColorValue(0x222222)
            b.defaultSkin = skin
        }
    }

    /**
     * Does not call defaultInitButton, so every padding, size, font and key is set explicitly
     * here. For right-to-left layouts, both skin images and the icon are flipped with scaleX -1
     * and the horizontal paddings are swapped.
     */
    private inner class LiveButtonInitializer : ControlInitializer() {
        override fun init(control: Control) {
            val b = control as Button
            b.supportsRtl = true
            val atlas = CoreStage.threadInstance.uiAtlas
            // A separate StretchImage over the same liveButtonBg is created for the default skin
            // and again for the focused skin.
            var bitmap = StretchImage(liveButtonBg)
            if (RtlConfig.isRtl) {
                bitmap.setScaleX(-1f)
            }
            var skin = ColoredSkin(bitmap)
            skin.name = "skin"
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.setPressedAlphaName("darkBackgroundAlpha")
            skin.setPressedColorName("darkBackgroundColor")
            b.setAlphaKey("alpha")
            b.setColorKey("color")
            // The name is assigned twice, and "liveButton upSkin" is the value that remains.
            skin.name = "liveButton upSkin"
            b.defaultSkin = skin

            bitmap = StretchImage(liveButtonBg)
            if (RtlConfig.isRtl) {
                bitmap.setScaleX(-1f)
            }

            skin = ColoredSkin(bitmap)
            skin.name = "skin"
            skin.setAlphaValue(1f)
            // The focused skin is fully opaque both normally and when pressed, and takes its color
            // from "focusColor".
            skin.setColorName("focusColor")
            skin.setPressedAlphaValue(1f)
            b.focusedSkin = skin


            b.setFocusable(true)


            // Converting through toInt() truncates to whole pixels. At scale 1.3 the gap of 15.6
            // becomes 15, the padding of 13.0 stays 13, and the margins of 26.0 stay 26.
            b.setGap((12 * scale).toInt().toFloat())
            var leftMargin: Float
            var rightMargin: Float
            // Phones get no vertical padding and margins of 5 and 8. These are left fractional
            // until the padding calls below truncate them.
            if (DeviceFlags.isPhone) {
                b.setPaddingTop(0 * scale)
                b.setPaddingBottom(0 * scale)
                leftMargin = 5 * scale
                rightMargin = 8 * scale
            } else {
                b.setPaddingTop((10 * scale).toInt().toFloat())
                b.setPaddingBottom((10 * scale).toInt().toFloat())
                leftMargin = (20 * scale).toInt().toFloat()
                rightMargin = (20 * scale).toInt().toFloat()
            }

            // left margin
            b.setPaddingLeft((if (RtlConfig.isRtl) rightMargin else leftMargin).toInt().toFloat())
            // The margins are logical start and end: in RTL the 8 goes on the left and the 5 on
            // the right. For example, a phone at scale 1.5 gets left 7 (from 7.5) and right 12 in
            // left-to-right layouts, and the reverse in RTL.
            b.setPaddingRight((if (RtlConfig.isRtl) leftMargin else rightMargin).toInt().toFloat())

            var style = TextLabel(mediumFontStyle)
            b.setLabel(style)
            b.setMinWidth((70 * scale).toInt().toFloat())
            b.setMinHeight((35 * scale).toInt().toFloat())

            // The touch area is narrower than the 70*scale minimum width but much taller than the
            // 35*scale minimum height.
            b.minTouchWidth = 30 * scale
            b.minTouchHeight = 75 * scale
            // The result of getTexture is passed to Sprite without a null check.
            var icon = Sprite(atlas.getTexture("live-rewind"))
            b.setIcon(icon)
            // In RTL the icon is mirrored and its pivot moves by +12*scale; otherwise the pivot
            // moves by -5*scale.
            if (RtlConfig.isRtl) {
                icon.setScaleX(-1f)
                icon.pivotX += 12 * scale
            } else {
                icon.pivotX -= 5 * scale
            }

            b.setIconColor(0xffffff)
            b.setIconPlacement(Button.ICON_PLACEMENT_START)
        }
    }

    /**
     * Uses the baseline with a background skin whose alpha value is 0, plus the Quad focus skin.
     */
    private inner class YoTransparentButtonInitializer : ControlInitializer() {
        override fun init(control: Control) {
            val b = control as Button
            defaultInitButton(b)
            b.defaultSkin = createTransparentSkin()
            b.focusedSkin = createFocusedSkin()
        }
    }

    /**
     * Gives a square 53*scale minimum with 4*scale padding on every side, a rounded-rect
     * background and a focus skin. It is marked focusable so the focused skin can take effect.
     */
    private inner class TvButtonInitializer : ControlInitializer() {
        override fun init(control: Control) {
            val b = control as Button
            defaultInitButton(b)
            val m = 4 * scale
            b.setPaddingTop(m)
            b.setPaddingBottom(m)
            b.setPaddingLeft(m)
            b.setPaddingRight(m)
            val size = 53 * scale
            b.setMinWidth(size)
            b.setMinHeight(size)
            b.setFontStyle(mediumFontStyle)
            b.defaultSkin = createBackgroundSkin()
            b.focusedSkin = createFocusedSkin()
            b.setFocusable(true)
        }
    }

    /**
     * Skips defaultInitButton, so the button keeps its own padding, minimum sizes and font. Only
     * the circle background tinted through named keys and the close icon are set here.
     */
    private inner class CloseButtonInitializer : ControlInitializer() {
        override fun init(control: Control) {
            val b = control as Button
            val atlas = CoreStage.threadInstance.uiAtlas
            var bitmap = atlas.createSprite("small-circle")
            val skin = ColoredSkin(bitmap)
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            b.defaultSkin = skin
            b.setAlphaKey("alpha")
            b.setColorKey("color")
            bitmap = CoreStage.threadInstance.uiAtlas.createSprite("small-close-icon")
            b.setIcon(bitmap)
        }
    }

    /**
     * Setting the pointer's pivotX to half its width centers it on its x position. The tint comes
     * from the uiManager's "highlightColor", and the font is the small style.
     */
    private inner class TooltipInitializer : ControlInitializer() {
        override fun init(control: Control) {
            val tooltip = control as Tooltip
            val texture = CoreStage.threadInstance.uiAtlas.getTexture("tooltip-pointer")
            val pointImage = rs.lib.mp.pixi.LightSprite(texture)
            pointImage.pivotX = pointImage.width / 2f
            val frame = TooltipFrame(pointImage)
            tooltip.tooltipSkin = frame
            val color = this@DefaultUiTheme.uiManager.getColor("highlightColor")
            tooltip.fontStyle = smallFontStyle
            tooltip.setSkinColor(color)
        }
    }

    /**
     * Gives SkinnedContainer a fixed-color panel Quad (PANEL_COLOR at PANEL_ALPHA) and a focus
     * skin.
     */
    private inner class ToggleInitializer : ControlInitializer() {
        override fun init(control: Control) {
            val container = control as SkinnedContainer
            container.defaultSkin = createPanelShape()
            container.focusedSkin = createFocusedSkin()
        }
    }

    private inner class TransparentSkinInitializer : ControlInitializer() {
        override fun init(control: Control) {
            (control as SkinnedContainer).defaultSkin = createTransparentSkin()
        }
    }

    /**
     * Sets reservedWidth to 0 at any scale and uses a dark Quad from createDefaultSkin as the
     * header's icon.
     */
    private inner class OffsetLabelInitializer : ControlInitializer() {

        override fun init(control: Control) {
            val header = control as HeaderLayout
            header.reservedWidth = 0 * scale
            header.setIcon(createDefaultSkin())
            mediumFontStyle
        }
    }

    private inner class EmptyInitializer : ControlInitializer() {

        override fun init(control: Control) {

        }
    }

    /**
     * Gives the indicator the rounded-rect background skin and clears its transparent skin by
     * passing null.
     */
    private inner class TimeIndicatorInitializer : ControlInitializer() {

        override fun init(control: Control) {
            val timeIndicator = control as TimeIndicator
            timeIndicator.defaultSkin = createBackgroundSkin()
            timeIndicator.setTransparentSkin(null)
        }
    }



    private inner class DefaultSkinInitializer : ControlInitializer() {
        override fun init(control: Control) {
            (control as SkinnedContainer).defaultSkin = createBackgroundSkin()
        }
    }

    /**
     * Both crumb textures come from nullable atlas lookups and are passed on unchecked.
     */
    private inner class CrumbBarInitializer : ControlInitializer() {

        override fun init(control: Control) {
            val crumbBar = control as CrumbBar
            val atlas = CoreStage.threadInstance.uiAtlas
            crumbBar.setSelectedCrumbTexture(atlas.getTexture("android-crumb-selected"))
            crumbBar.setCrumbTexture(atlas.getTexture("android-crumb"))
        }
    }

    /**
     * Layers a refresh sprite over a circular container sprite, both taken from the atlas.
     */
    private inner class RefreshIconInitializer : ControlInitializer() {

        override fun init(control: Control) {
            val themedBackground = control as ThemedBackground
            val atlas = CoreStage.threadInstance.uiAtlas
            themedBackground.backgroundImage = Sprite(atlas.getTexture("ic_circle_container_24dp"))
            themedBackground.overlayImage = Sprite(atlas.getTexture("ic_refresh_white_24dp"))
        }
    }

    private inner class ForecastSummaryInitializer : ControlInitializer() {

        /**
         * Sets small font from this theme.
         */
        override fun init(control: Control) {
            val tempChart = control as TempChart
            tempChart.fontStyle = smallFontStyle
        }
    }

    /**
     * Uses the same keyed rounded-rect skin as the base buttons, but assigns it to folder.skin and
     * applies no button setup.
     */
    private inner class InspectorFolderInitializer : ControlInitializer() {

        override fun init(control: Control) {
            val folder = control as InspectorFolder
            val child = NineSliceImage(roundRectBg)
            val skin = ColoredSkin(child)
            skin.name = "skin"
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.setPressedAlphaName("darkBackgroundAlpha")
            skin.setPressedColorName("darkBackgroundColor")
            folder.skin = skin
        }
    }

    private inner class TemperatureIndicatorInitializer : ControlInitializer() {

        /**
         * Non-phones get 1.4 times the phone size. At scale 1 that is 140x45 on a phone and 196x63
         * elsewhere.
         */
        override fun init(control: Control) {
            val temperatureIndicator = control as TemperatureIndicator
            val width = 140 * scale
            val height = 45 * scale
            val phoneWidth = if (DeviceFlags.isPhone) {
                width
            } else {
                1.4f * width
            }
            var phoneHeight = if (DeviceFlags.isPhone) {
                height
            } else {
                1.4f * height
            }
            temperatureIndicator.setSize(phoneWidth, phoneHeight)
            // The touch area is 40*scale larger than the visible size in each direction, so 196x63
            // becomes a 236x103 touch target.
            temperatureIndicator.minTouchHeight = phoneHeight + 40 * scale
            temperatureIndicator.minTouchWidth = phoneWidth + 40 * scale
            temperatureIndicator.setFontStyle(temperatureFontStyle)
        }
    }

    private inner class PhoneInspectorInitializer : ControlInitializer() {

        /**
         * No background here; the "background" variant adds one.
         */
        override fun init(control: Control) {
            // Wind text uses timeFontStyle, the light face at 29, 42 or 35 times scale depending
            // on device.
            val inspector = control as PhoneInspector
            inspector.fontStyle = smallFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
            inspector.windFontStyle = timeFontStyle
            inspector.fontColor = VALUES.whiteColor
        }
    }

    /**
     * Repeats every assignment of PhoneInspectorInitializer and then adds a rounded-rect skin
     * keyed to the background names. It does not call the plain initializer, so changes to one
     * have to be copied into the other.
     */
    private inner class PhoneInspectorBackgroundInitializer : ControlInitializer() {

        override fun init(control: Control) {
            val inspector = control as PhoneInspector
            inspector.fontStyle = smallFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
            inspector.windFontStyle = timeFontStyle
            inspector.fontColor = VALUES.whiteColor
            val bitmap = NineSliceImage(roundRectBg)
            val skin = ColoredSkin(bitmap)
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.name = "skin"
            inspector.skin = skin
        }
    }

    private inner class ClassicInspectorInitializer : ControlInitializer() {

        /**
         * The classic variant uses the medium font as its main style and sets no wind font or font
         * color.
         */
        override fun init(control: Control) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
        }
    }

    private inner class ClassicInspectorBackgroundInitializer : ControlInitializer() {

        /**
         * Duplicates ClassicInspectorInitializer's font assignments rather than calling it, then
         * adds the keyed rounded-rect skin.
         */
        override fun init(control: Control) {
            val inspector = control as ClassicInspector
            inspector.fontStyle = mediumFontStyle
            inspector.smallFontStyle = smallFontStyle
            inspector.temperatureFontStyle = temperatureFontStyle
            val bitmap = NineSliceImage(roundRectBg)
            val skin = ColoredSkin(bitmap)
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.name = "skin"
            inspector.skin = skin
        }
    }

    private inner class TimeBarInitializer : ControlInitializer() {

        override fun init(control: Control) {
            val timeBar = control as TimeBar
            // Today's slice image is clipped on its right, top and bottom before wrapping.
            // Tomorrow's image below is not clipped.
            var child = NineSliceImage(roundRectBg)
            child.clipRight()
            child.clipTop()
            child.clipBottom()
            var skin = ColoredSkin(child)
            skin.name = "skin"
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            timeBar.setTodaySkin(skin)
            child = NineSliceImage(roundRectBg)
            skin = ColoredSkin(child)
            skin.name = "skin"
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            timeBar.setTomorrowSkin(skin)
            // The separator is a plain Quad tinted through the dark background keys.
            val separator = Quad()
            skin = ColoredSkin(separator)
            skin.name = "skin"
            skin.setAlphaName("darkBackgroundAlpha")
            skin.setColorName("darkBackgroundColor")
            timeBar.setSeparatorSkin(skin)
            // Phone values are set first and overwritten for every other device. At scale 1.5 a
            // phone gets height 96 and margin 37 (from 37.5), others get height 127 (from 127.5)
            // and margin 60, and both get a gap of 6.
            var scaledHeight = floor(64 * scale)
            timeBar.sideMargin = floor(25 * scale)
            timeBar.gap = floor(4 * scale)
            if (!DeviceFlags.isPhone) {
                scaledHeight = floor(85 * scale)
                timeBar.sideMargin = floor(40 * scale)
                timeBar.gap = floor(4 * scale)
            }
            timeBar.setHeight(scaledHeight)
            val stripeImage = StretchImage(timeStripeBg)
            stripeImage.name = "timeStripe"
            timeBar.getTimeLayer().setStripe(stripeImage)
            // The stripe height is scaled but not floored: 24*scale, or 15*scale on phones.
            var stripeHeight = 24 * scale
            if (DeviceFlags.isPhone) {
                stripeHeight = 15 * scale
            }
            timeBar.getTimeLayer().setHeight(stripeHeight)
            val cursor = timeBar.cursor
            // Each Sprite is built from a cursor texture that was loaded without a null check.
            cursor.setBody(Sprite(cursorTexture))
            cursor.shadow = Sprite(cursorShadowTexture)
            cursor.dot = Sprite(cursorDotTexture)
            cursor.glow = Sprite(cursorGlowTexture)
            val tl = timeBar.getTemperatureLayer()
            tl.fontStyle = mediumFontStyle
            // The temperature layer is 21.5*scale tall on phones and 24*scale elsewhere, with no
            // flooring.
            var tlHeight = 24 * scale
            if (DeviceFlags.isPhone) {
                tlHeight = 21.5f * scale
            }
            tl.setHeight(tlHeight)
            // Time labels use the smaller time font, while the temperature layer above uses the
            // medium font.
            timeBar.getTimeLayer().fontStyle = smallTimeFontStyle
        }
    }

    private inner class ForecastPanelInitializer : ControlInitializer() {

        override fun init(control: Control) {
            val panel = control as ForecastPanel
            // Both values come from the companion: gray and alpha 0.55.
            panel.background = VALUES.grayColor
            panel.backgroundAlpha = VALUES.panelAlpha
        }
    }

    private inner class DayTileInitializer : ControlInitializer() {

        override fun init(control: Control) {
            val dayTile = control as DayTile
            // The unselected look is the dark Quad from createDefaultSkin. The selected look
            // stacks a round-tab front in background colors over an inverted-tab back in dark
            // colors.
            dayTile.defaultSkin = createDefaultSkin()
            var child = NineSliceImage(roundTabBg)
            val frontSkin = ColoredSkin(child)
            frontSkin.name = "front"
            frontSkin.setAlphaName("backgroundAlpha")
            frontSkin.setColorName("backgroundColor")
            // The pressed names equal the normal ones, so pressing does not change the selected
            // front.
            frontSkin.setPressedAlphaName("backgroundAlpha")
            frontSkin.setPressedColorName("backgroundColor")
            child = NineSliceImage(roundTabInvertedBg)
            val backSkin = ColoredSkin(child)
            backSkin.name = "back"
            backSkin.setAlphaName("darkBackgroundAlpha")
            backSkin.setColorName("darkBackgroundColor")
            backSkin.setPressedAlphaName("darkBackgroundAlpha")
            backSkin.setPressedColorName("darkBackgroundColor")
            val selectedSkin = DayTileSkin(frontSkin, backSkin)
            selectedSkin.name = "skin"
            dayTile.setSelectedSkin(selectedSkin)
            // Focus skins are only attached when BuildConfig.focusDisabled is false. The focused
            // front is fully opaque in "focusColor", and focusedColor is set to white.
            if (!BuildConfig.focusDisabled) {
                child = NineSliceImage(roundTabBg)
                val fs2 = ColoredSkin(child)
                fs2.name = "frontFocusedSkin"
                fs2.setAlphaValue(1.0f)
                fs2.setColorName("focusColor")
                fs2.setPressedAlphaValue(1.0f)
                child = NineSliceImage(roundTabInvertedBg)
                val bs2 = ColoredSkin(child)
                bs2.name = "backFocusedSkin"
                bs2.setAlphaName("darkBackgroundAlpha")
                bs2.setColorName("darkBackgroundColor")
                val fs = DayTileSkin(fs2, bs2)
                fs.name = "skin"
                dayTile.focusedSkin = fs
                dayTile.focusedColor = 0xffffff
            }
            dayTile.smallFontStyle = smallFontStyle
            dayTile.mediumFontStyle = mediumFontStyle
        }
    }

    private inner class DayTileSeparatorInitializer : ControlInitializer() {

        override fun init(control: Control) {
            val dayTileSeparator = control as DayTileSeparator
            // The default is a dark Quad, and the selected state is a panel-colored Quad at
            // PANEL_ALPHA.
            dayTileSeparator.defaultSkin = createDefaultSkin()
            dayTileSeparator.selectedSkin = createOverlayShape()
        }
    }

    private inner class WeatherStatePanelInitializer : ControlInitializer() {

        override fun init(control: Control) {
            (control as WeatherStatePanel).defaultSkin = createBackgroundSkin()
        }
    }

    private inner class WeatherLabelInitializer : ControlInitializer() {

        /**
         * The cast is to LandscapePanel, so every control registered with this initializer must be
         * one.
         */
        override fun init(control: Control) {
            (control as LandscapePanel).defaultSkin = createBackgroundSkin()
        }
    }

    private inner class ThemedControlInitializer : ControlInitializer() {

        override fun init(control: Control) {
            // Sets the same content keys and keyed rounded-rect skin as the base buttons, plus a
            // Quad focus skin, but no padding or font.
            val themedControl = control as LocationSearchWidget
            themedControl.setAlphaKey("alpha")
            themedControl.setColorKey("color")
            val bitmap = NineSliceImage(roundRectBg)
            val skin = ColoredSkin(bitmap)
            skin.name = "skin"
            skin.setAlphaName("backgroundAlpha")
            skin.setColorName("backgroundColor")
            skin.setPressedAlphaName("darkBackgroundAlpha")
            skin.setPressedColorName("darkBackgroundColor")
            themedControl.defaultSkin = skin
            themedControl.focusedSkin = createFocusedSkin()
        }
    }

    /**
     * Creates a focused skin colored by the uiManager's "focusColor".
     */
    private fun createFocusedSkin(): ColoredSkin {
        // Each call builds a new Quad and skin, so every control gets its own display object.
        val texture = Quad()
        val skin = ColoredSkin(texture)
        skin.name = "skin"
        skin.setAlphaValue(1.0f)
        skin.setColorName("focusColor")
        skin.setPressedAlphaValue(1.0f)
        return skin
    }

    private fun createDefaultSkin(): DisplayObject {
        // This is the inverse of the background skin: dark keys normally and light keys when
        // pressed, so pressing lightens it.
        val texture = Quad()
        val skin = ColoredSkin(texture)
        skin.name = "skin"
        skin.setAlphaName("darkBackgroundAlpha")
        skin.setColorName("darkBackgroundColor")
        skin.setPressedAlphaName("backgroundAlpha")
        skin.setPressedColorName("backgroundColor")
        return skin
    }

    /**
     * Used for some buttons that don't have background.
     */
    private fun createTransparentSkin(): ColoredSkin {
        // Unlike the other factories, this one passes no child display object.
        val skin = ColoredSkin()
        skin.setAlphaName("darkBackgroundAlpha")
        skin.setColorName("darkBackgroundColor")
        skin.setAlphaValue(0f)
        skin.setPressedAlphaName("darkBackgroundAlpha")
        skin.setPressedColorName("darkBackgroundColor")
        return skin
    }

    private fun createBackgroundSkin(): DisplayObject {
        // Matches the base button skin except that it sets no name.
        val child = NineSliceImage(roundRectBg)
        val skin = ColoredSkin(child)
        skin.setAlphaName("backgroundAlpha")
        skin.setColorName("backgroundColor")
        skin.setPressedAlphaName("darkBackgroundAlpha")
        skin.setPressedColorName("darkBackgroundColor")
        return skin
    }

    private fun createPanelShape(): Quad {
        // Color and alpha are fixed values rather than named keys.
        val texture = Quad()
        texture.setColor(PANEL_COLOR)
        texture.setAlpha(PANEL_ALPHA)
        return texture
    }

    private fun createOverlayShape(): DisplayObjectContainer {
        // Builds the same fixed-color Quad as createPanelShape, but returns it typed as
        // DisplayObjectContainer.
        val texture = Quad()
        texture.setColor(PANEL_COLOR)
        texture.setAlpha(PANEL_ALPHA)
        return texture
    }

    override fun doDispose() {
    }

    /**
     * Named VALUES so initializers can read VALUES.grayColor and similar. The private vars are
     * exposed only through read-only getters, so outside code can read them but not change them.
     * GRAY_COLOR and PANEL_COLOR start equal but are separate fields.
     */
    companion object VALUES {
        private val SANS_FONT_FAMILY = "sans-serif"
        private var PANEL_ALPHA = 0.55f
        private var GRAY_COLOR = 0x7D7D7D
        private var PANEL_COLOR = 0x7D7D7D
        private var WHITE_COLOR = 0xffffff

        val grayColor: Int get() = GRAY_COLOR
        val panelAlpha: Float get() = PANEL_ALPHA
        val whiteColor: Int get() = WHITE_COLOR
    }
}
