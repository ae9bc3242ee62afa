package yo.wallpaper

import android.os.Looper
import android.view.SurfaceHolder
import app.core.YoHost
import app.gl.GlWallpaperService
import bd.LandscapeContext
import m6.Action
import render.GlRenderer
import rs.lib.mp.event.DataEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage
import rs.lib.mp.thread.ThreadController
import scene.GlModel
import yo.lib.gl.stage.OpenLandscapeTask
import yo.lib.gl.stage.RendererListener
import yo.lib.mp.gl.landscape.core.LandscapeContainer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.LocationDelta
import yo.lib.mp.model.location.LocationId

/**
 * The live wallpaper (the component the app's wallpaper chooser names): its engine draws the home
 * location's landscape, with the home's weather at the live moment, through the renderer on the
 * wallpaper's surface (a landscape container on the stage, as the main screen has it), and tells
 * the host while it is shown.
 */
class Wallpaper : GlWallpaperService() {
    override fun onCreateEngine(): Engine = WallpaperEngine()

    inner class WallpaperEngine : GlEngine(), GlRenderer.StageFactory {
        lateinit var renderer: GlRenderer
        lateinit var landscapeContainer: LandscapeContainer
        /** The home, its weather and the moment shown; made once the host's model is loaded. */
        var locationModel: GlModel.LocationModel? = null
        private var openTask: OpenLandscapeTask? = null
        /** The wallpaper's stand-in GL thread: the main looper, under a controller that makes its stage current. */
        private val glThread = ThreadController(Looper.getMainLooper(), "wallpaper")

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            setEglContextVersion(2)
            setPreserveContextOnPause(true)
            renderer = object : GlRenderer("wallpaper", glSurfaceView, this) {
                override val threadController: ThreadController
                    get() = glThread
            }
            setRenderer2(renderer)
        }

        override fun createStage(renderer: Renderer): Stage {
            val stage = RendererListener().createStage(renderer)
            glThread.beforeEach = { stage.makeCurrent() }
            val container = LandscapeContainer(LandscapeContext(stage))
            landscapeContainer = container
            stage.addChild(container)
            stage.onResize.add(EventListener { container.setSize(stage.width, stage.height) })
            container.setContentPlay(isVisible)
            YoHost.getInstance().loadModelThen(Action { glThread.post { showHome() } })
            return stage
        }

        private fun showHome() {
            if (landscapeContainer.isDisposed) return
            val location = Location(YoModel.locationManager, "wallpaper")
            val model = GlModel.LocationModel(location)
            locationModel = model
            val context = landscapeContainer.context
            landscapeContainer.timeMoment = model.moment
            model.moment.onChange.add(EventListener<Any?> {
                val place = location.info?.earthPosition
                context.setTime(model.moment.getTime(), Math.round(model.moment.getTimeZone() * 60),
                    place?.latitude ?: context.latitude, place?.longitude ?: context.longitude)
            })
            location.onChange.add(EventListener<DataEvent<LocationDelta>> { e ->
                if (e.data?.all == true || e.data?.info == true) openHomeLandscape()
            })
            model.momentController.start()
            location.select(LocationId.HOME)
        }

        /** Opens the landscape the home shows in the app, unless it is open or opening already. */
        private fun openHomeLandscape() {
            val manager = YoHost.getInstance().landscapeManager
            val id = manager.resolveRandomId(manager.findLandscapeIdForLocationId(LocationId.HOME))
            if (id == openTask?.landscapeId || id == landscapeContainer.landscape.info?.id) return
            openTask?.cancel()
            openTask = OpenLandscapeTask(landscapeContainer, id).also { it.start() }
        }

        override fun onResumedHook() {
            YoHost.getInstance().setWallpaperRunning(true)
            if (!::landscapeContainer.isInitialized) return
            landscapeContainer.setContentPlay(true)
            locationModel?.momentModel?.location?.weather?.loadWeather(false)
        }

        override fun onPausedHook() {
            YoHost.getInstance().setWallpaperRunning(false)
            if (::landscapeContainer.isInitialized) landscapeContainer.setContentPlay(false)
        }

        override fun onDestroy() {
            super.onDestroy()
            locationModel?.let {
                it.dispose()
                it.momentModel.location.dispose()
            }
            openTask?.cancel()
            renderer.dispose()
            glThread.dispose()
        }
    }
}
