/*
 * Builds a test stage, with a renderer, a default theme and a 1024 by 1024 atlas holding every
 * named frame as a 48 by 48 square, and sends it touches. touch refreshes transforms, dispatches
 * one event and then drains the main looper, so each step's posted work runs before the next; tap
 * and drag are sequences of touch calls.
 */
package app.landscape

import android.os.Looper
import app.ui.theme.DefaultUiTheme
import org.robolectric.Shadows.shadowOf
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlMotionEvent
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Texture
import render.GlRenderer
import yo.lib.gl.stage.AndroidYoStage

/** A themed stage with a UI atlas whose frames are blank squares, and touches on it. */
object HudTestUtil {
    /**
     * 35 frame names: 31 listed and weather_icon0 to weather_icon3.
     */
    private val FRAMES = listOf("landscape", "ic_more_vert_white_24dp", "reload", "geo-location-arrow", "search",
        "report_weather", "undo", "lock", "round-rect", "antenna", "arrow1", "sunrise", "sunset", "live-button-up",
        "round-tab", "round-tab-inverted", "time-stripe-round", "cursor", "cursor-shadow", "cursor-dot", "cursor-glow",
        "live-rewind", "small-circle", "small-close-icon", "tooltip-pointer", "android-crumb", "android-crumb-selected",
        "ic_circle_container_24dp", "ic_refresh_white_24dp", "weather_icons", "weather_icons_large") +
        (0 until 4).map { "weather_icon$it" }

    fun createStage(width: Float = 1080f, height: Float = 1920f): AndroidYoStage {
        val stage = AndroidYoStage(GlRenderer())
        val atlas = Atlas(Texture(1024, 1024))
        // Sixteen frames to a row in 64 pixel cells: index 20 lands at column 4, row 1, at (256,
        // 64); 35 frames need three rows, well inside the texture.
        FRAMES.forEachIndexed { i, name -> atlas.addFrame(name, Rectangle((i % 16) * 64f, (i / 16) * 64f, 48f, 48f)) }
        stage.uiAtlas = atlas
        stage.uiManager.setTheme(DefaultUiTheme(stage.uiManager))
        stage.setSize(width, height)
        return stage
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A finger down and up at the centre of [o]. */
    fun tap(o: DisplayObject) {
        // The centre in the object's own coordinates, converted to stage coordinates, which
        // touches use.
        val p = o.localToGlobal(Point(o.width / 2, o.height / 2), Point())
        touch(o.requireStage(), RsMotionEvent.ACTION_DOWN, p.x, p.y)
        touch(o.requireStage(), RsMotionEvent.ACTION_UP, p.x, p.y)
    }

    /** A finger down at (x, y), moved by [dy] (and [dx]) in ten steps, and up. */
    fun drag(stage: rs.lib.mp.pixi.Stage, x: Float, y: Float, dy: Float, dx: Float = 0f) {
        touch(stage, RsMotionEvent.ACTION_DOWN, x, y)
        // Each step adds a tenth of the distance: dy of -200 gives moves at -20, -40 ... -200, and
        // the up ends at that point.
        for (i in 1..10) touch(stage, RsMotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10)
        touch(stage, RsMotionEvent.ACTION_UP, x + dx, y + dy)
    }

    fun touch(stage: rs.lib.mp.pixi.Stage, action: Int, x: Float, y: Float) {
        // Refreshes transforms first, so hit tests use positions changed since the last frame.
        stage.updateTransforms()
        val ms = System.currentTimeMillis()
        stage.handleTouchEvent(GlMotionEvent(null, action, x, y, ms), ms)
        // Draining the looper after each event lets handlers' posted work finish before the
        // caller's next step or assertion.
        idle()
    }
}
