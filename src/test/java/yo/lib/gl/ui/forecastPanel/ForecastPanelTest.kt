/*
 * Builds a ForecastPanel for a location loaded from the stub servers and taps its day tiles
 * through the stage's touch handling. loadLocation clears the location collection and the weather
 * cache, selects location 1850147, and polls until the selection callback has run and forecast
 * intervals exist. createStage gives the stage a 512 by 512 atlas with a lock frame and 64 weather
 * icon frames, plus a theme that sets both fonts on every DayTile. With the panel limited to two
 * days, the test checks three things: tapping tomorrow moves the moment off live to that day, the
 * third tile is locked, and tapping today returns to live.
 */
package yo.lib.gl.ui.forecastPanel

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import render.GlRenderer
import rs.lib.mp.gl.ui.Control
import rs.lib.mp.gl.ui.ControlTheme
import rs.lib.mp.pixi.Atlas
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.GlMotionEvent
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.Texture
import text.FontStyle
import time.TimeUtil
import yo.lib.gl.stage.AndroidYoStage
import yo.lib.mp.model.ModelTestUtil
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.LocationManager
import yo.lib.mp.model.weather.WeatherManager

@RunWith(RobolectricTestRunner::class)
class ForecastPanelTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun loadLocation(): Location {
        ModelTestUtil.startServers()
        LocationInfoCollection.clear()
        WeatherManager.getCache().clear()
        val location = Location(LocationManager(), "test")
        var selected = false
        location.select("1850147") { selected = true }
        val end = System.currentTimeMillis() + 10000
        // The loop ends only when the selection has called back and forecast intervals exist, or
        // when 10 seconds have passed.
        while (!(selected && location.weather.forecast.getForecastIntervals().isNotEmpty()) && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(5)
        }
        return location
    }

    /** A stage with a UI atlas of blank frames and a theme that gives day tiles their fonts. */
    private fun createStage(): AndroidYoStage {
        val stage = AndroidYoStage(GlRenderer())
        stage.uiManager.setDensity(1f)
        val atlas = Atlas(Texture(512, 512))
        atlas.addFrame("lock", Rectangle(0f, 0f, 32f, 32f))
        // Lays out frames weather_icon00 to weather_icon63 in rows of 12, 40 pixels apart,
        // starting at y 40. For example, icon 13 sits at x 13 % 12 * 40 = 40 and y 40 + 13 / 12 *
        // 40 = 80.
        for (i in 0 until 64) atlas.addFrame("weather_icon%02d".format(i), Rectangle(i % 12 * 40f, 40f + i / 12 * 40f, 32f, 32f))
        stage.uiAtlas = atlas
        stage.uiManager.setTheme(object : ControlTheme() {
            init {
                addInitializer(object : ControlInitializer() {
                    override fun init(control: Control) {
                        val tile = control as DayTile
                        tile.smallFontStyle = FontStyle("sans-serif", 15)
                        tile.mediumFontStyle = FontStyle("sans-serif", 18)
                    }
                }, DayTile::class)
            }

            override fun doDispose() {}
        })
        stage.setSize(600f, 800f)
        return stage
    }

    /**
     * Taps the object's centre in stage coordinates. Transforms are updated first so localToGlobal
     * is current. Then a down event at 1000 ms and an up event at 1050 ms are sent, and the looper
     * is drained.
     */
    private fun tap(o: DisplayObject) {
        val stage = o.requireStage()
        stage.updateTransforms()
        val p = o.localToGlobal(Point(o.width / 2, o.height / 2), Point())
        stage.handleTouchEvent(GlMotionEvent(null, RsMotionEvent.ACTION_DOWN, p.x, p.y, 1000), 1000)
        stage.handleTouchEvent(GlMotionEvent(null, RsMotionEvent.ACTION_UP, p.x, p.y, 1050), 1050)
        idle()
    }

    @Test
    fun tapOnADayTileMovesTheMomentToThatDayAndDaysPastTheLimitShowTheLock() {
        val location = loadLocation()
        val stage = createStage()
        val panel = ForecastPanel(location)
        // Only day indices 0 and 1 are within the limit; later tiles are treated as locked.
        panel.setLimitedDayCount(2)
        stage.addChild(panel)
        panel.setWidth(600f)
        panel.validate()
        val tiles = panel.getTileContainer()
        // The tiles are created hidden and shown once laid out; a second pass places the shown ones.
        tiles.invalidate()
        // Drains the looper so that the second layout pass runs before any tile is read.
        idle()
        val today = tiles.getChildAt(0) as DayTile
        val tomorrow = tiles.getChildAt(1) as DayTile

        tap(tomorrow)
        assertFalse(panel.getMoment().isLive())
        assertEquals(tomorrow.getMoment().getDayStart(), panel.getMoment().getLocalDay())
        // Consecutive tiles' day starts must differ by exactly TimeUtil.DAY.
        assertEquals(TimeUtil.DAY, tomorrow.getMoment().getDayStart() - today.getMoment().getDayStart())
        assertTrue(tomorrow.getSelected())

        // Day index 2 is past the licence's limit of 2 days: a lock, no temperature.
        val locked = tiles.getChildAt(2) as DayTile
        assertTrue(locked.limitedDay)
        assertFalse(locked.getTemperatureLabel().isVisible)
        assertFalse(tomorrow.limitedDay)
        assertTrue(tomorrow.getTemperatureLabel().isVisible)

        tap(today)
        assertTrue(panel.getMoment().isLive())
    }
}
