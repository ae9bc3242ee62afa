package ui

import app.core2.App
import app.ui.theme.WaitScreenController
import bd.LandscapeContext
import gl.YoGlView
import m6.Action
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.ui.UiHost
import rs.lib.mp.pixi.Stage
import u8.UiBridge
import ui.LandscapeScreen
import app.landscape.HudScreen
import yo.lib.mp.gl.landscape.core.Landscape
import yo.lib.mp.gl.landscape.core.LandscapeContainer

/**
 * The main screen's GL side: the surface with its renderer and stage, the landscape container and
 * its context, the wait screen, and the HUD once it is built. Created when the preload starts.
 */
class ViewController(val app: App) {
    @JvmField
    val surfaceView = YoGlView(app.context)
    val renderer = surfaceView.renderer
    val stage: Stage = surfaceView.stage
    @JvmField
    var uiBridge: UiBridge? = null
    lateinit var waitController: WaitScreenController
    @JvmField
    val landscapeController = LandscapeController(stage)
    @JvmField
    val content = Content(landscapeController.landscapeContainer)
    @JvmField
    val stageView = StageView(stage, landscapeController.landscapeContainer)
    @JvmField
    val frameWatcher = FrameWatcher()
    /** What the HUD shows the landscape through. */
    @JvmField
    val screen = LandscapeScreen(landscapeController.landscapeContainer)
    /** The HUD over the landscape, built once the preload is done ([hasHud]). */
    lateinit var hud: HudScreen

    fun hasHud() = ::hud.isInitialized
    /** What owns the GL interface's manager (dialogs, focus): the stage. */
    val uiHost: UiHost? = stage as? UiHost

    init {
        stage.addChild(landscapeController.landscapeContainer)
    }

    fun requireUiHost() = checkNotNull(uiHost) { "uiHost is null" }

    fun setLandscape(landscape: Landscape) {
        landscapeController.landscapeContainer.landscape = landscape
    }

    fun dispose() {
        surfaceView.onPause()
        landscapeController.landscapeContainer.dispose()
        renderer.dispose()
    }

    class LandscapeController(stage: Stage) {
        @JvmField
        val landscapeContext = LandscapeContext(stage)
        @JvmField
        val landscapeContainer = LandscapeContainer(landscapeContext)
    }

    /** Pause requests are counted: the landscape plays only while none is open. */
    class Content(@JvmField val landscapeContainer: LandscapeContainer) {
        var pauseCount = 0
            private set

        fun requestPause() {
            pauseCount++
            landscapeContainer.setContentPlay(false)
        }

        fun requestResume() {
            if (pauseCount > 0) pauseCount--
            if (pauseCount == 0) landscapeContainer.setContentPlay(true)
        }
    }

    class StageView(private val stage: Stage, private val container: LandscapeContainer) {
        val landscape: Landscape
            get() = container.landscape

        fun requireStage() = stage

        fun invalidate() = container.invalidate()
    }

    /** Runs actions after the next frame the renderer draws. */
    inner class FrameWatcher {
        fun onNextFrame(action: Action) {
            renderer.onFrame.addOnce(EventListener<Event> { action.run() })
        }
    }
}
