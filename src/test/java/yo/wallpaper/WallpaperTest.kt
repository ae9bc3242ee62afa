/*
 * Runs the live wallpaper service as the system would, calling its engine's lifecycle and renderer
 * callbacks by hand with null GL arguments. The first test expects showing and hiding the engine
 * to switch the host's wallpaper-running flag, and a first drawn frame to leave an AndroidYoStage.
 * The second expects the shown wallpaper to settle on the home's landscape and current weather,
 * and to pick up newer cached weather when shown again.
 */
package yo.wallpaper

import app.core.YoHost
import app.guide.TutorialStart
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import yo.host.TestYoWindowApplication
import yo.lib.gl.stage.AndroidYoStage
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.location.LocationInfoCollection
import yo.lib.mp.model.location.ServerLocationInfo
import yo.lib.mp.model.weather.WeatherManager
import yo.lib.mp.model.weather.WeatherRequest

/** The live wallpaper, as the system starts it: its engine makes the stage and draws frames while shown. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestYoWindowApplication::class)
class WallpaperTest {
    @Test
    fun theEngineMakesItsStageAndDrawsFramesWhileShown() {
        val service = Robolectric.buildService(Wallpaper::class.java).create().get()
        val engine = service.onCreateEngine() as Wallpaper.WallpaperEngine
        // The engine is created on its own surface holder, since no real surface exists here.
        engine.onCreate(engine.surfaceHolder)
        engine.onVisibilityChanged(true)
        assertTrue(YoHost.getInstance().isWallpaperRunning)

        // What the GL thread does once the wallpaper's surface is there.
        engine.renderer.onSurfaceCreated(null, null)
        // A 1080 by 1920 portrait surface; the single onDrawFrame that follows makes frameCount 1.
        engine.renderer.onSurfaceChanged(null, 1080, 1920)
        engine.renderer.onDrawFrame(null)
        assertTrue(engine.renderer.stage is AndroidYoStage)
        assertEquals(1L, engine.renderer.frameCount)

        engine.onVisibilityChanged(false)
        assertFalse(YoHost.getInstance().isWallpaperRunning)
        engine.onDestroy()
    }

    /**
     * Puts a current-weather answer for the Paris id into the cache, expiring one hour after
     * downloadTime.
     */
    private fun putHomeTemperature(temperature: Int, downloadTime: Long) {
        WeatherManager.getCache().putAnswer(WeatherRequest("2988507", WeatherRequest.CURRENT), JSONObject().put("downloadTime", downloadTime)
            .put("expireTime", downloadTime + 3600000L).put("weather", JSONObject().put("temperature", temperature)))
    }

    @Test
    fun theShownWallpaperHoldsTheHomesLandscapeAndItsWeatherFollowsTheHomes() {
        TutorialStart.waitFor("the model") { YoHost.getInstance().isModelLoaded }
        val server = ServerLocationInfo()
        server.id = "2988507"; server.name = "Paris"; server.countryId = "fr"; server.timeZone = "Europe/Paris"
        LocationInfoCollection.put(LocationInfo(server))
        YoModel.locationManager.setFixedHomeId("2988507")
        val now = System.currentTimeMillis()
        putHomeTemperature(21, now)
        val landscapes = YoHost.getInstance().landscapeManager
        // The landscape the container must end up showing is the id found for the #home location,
        // passed through resolveRandomId.
        val homeLandscape = landscapes.resolveRandomId(landscapes.findLandscapeIdForLocationId("#home"))

        val engine = Robolectric.buildService(Wallpaper::class.java).create().get().onCreateEngine() as Wallpaper.WallpaperEngine
        engine.onCreate(engine.surfaceHolder)
        engine.onVisibilityChanged(true)
        engine.renderer.onSurfaceCreated(null, null)
        engine.renderer.onSurfaceChanged(null, 1080, 1920)
        val container = engine.landscapeContainer
        // The landscape container hangs directly on the renderer's stage.
        assertTrue(container.parent === engine.renderer.stage)
        TutorialStart.waitFor("the home's landscape and weather") {
            container.landscape.info?.id == homeLandscape && engine.locationModel?.momentModel?.weather?.temperature?.value == 21f
        }
        // the home's weather changes: the wallpaper shows the new one when it is shown again
        putHomeTemperature(-3, now + 1000)
        // The -3 answer, downloaded 1 s after the 21 one, replaces it in the cache; hiding then
        // showing the engine is expected to bring -3 onto the wallpaper.
        engine.onVisibilityChanged(false)
        engine.onVisibilityChanged(true)
        TutorialStart.waitFor("the home's new weather") { engine.locationModel?.momentModel?.weather?.temperature?.value == -3f }
        engine.onDestroy()
    }
}
