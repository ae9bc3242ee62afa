/*
 * Abstract GLSurfaceView that owns a GlRenderer and forwards Android touch, scroll and scale input
 * to the stage on the GL thread through queueEvent. Each touch is copied with MotionEvent.obtain
 * and kept as currentGlEvent for the gesture detectors. A queued step recycles the copy after the
 * stage handlers queued before it have run. Pausing works in two stages. onPause sets isPaused and
 * may skip the real pause. Later, the renderer's paused-render signal performs the real pause on
 * the platform thread and sets isSuperPause so that onResume undoes it. Subclasses implement
 * doGlSurfaceCreated, which runs on surface creation before onSurfaceCreated is dispatched.
 */
package yo.lib.gl.stage

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.core.view.GestureDetectorCompat
import input.YoMotionEvent
import platform.Logger
import common.BuildConfig
import platform.Platform
import render.GlRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventSignal
import rs.lib.mp.pixi.GlMotionEvent
import rs.lib.mp.pixi.ScaleEvent
import rs.lib.mp.pixi.ScrollEvent
import rs.lib.mp.pixi.Stage
import signal.Signal
import rs.lib.mp.thread.ThreadController

abstract class YoGLSurfaceView(val c: Context) : GLSurfaceView(c) {

    @JvmField
    val onSurfaceCreated = Signal<Event>()
    @JvmField
    val renderer: GlRenderer
    @JvmField
    val onGlTouch = EventSignal<GlMotionEvent>()
    var isPaused: Boolean = false
        private set
    @JvmField
    var isSurfaceCreated: Boolean = false

    val threadController: ThreadController
        get() = renderer.threadController as ThreadController

    protected val stage: Stage
        get() {
            // Throws IllegalStateException if the renderer has no stage yet, which includes any
            // input handler queued before a stage is set.
            return checkNotNull(renderer.stage)
        }

    /**
     * onTouchEvent sets this before it feeds the gesture detectors, so the detector callbacks'
     * checkNotNull sees the event that triggered them.
     */
    private var currentGlEvent: GlMotionEvent? = null

    /**
     * True only after onPausedRender has really paused the view; it lets onResume call
     * super.onResume even when pausing is disabled.
     */
    internal var isSuperPause: Boolean = false
    private var simpleGestureDetector: GestureDetectorCompat
    private var scaleGestureDetector: ScaleGestureDetector

    private val onPausedRender = object: EventDispatcher<Any> {

        override fun onEvent(e: Any) {
            // Runs later on the platform thread and checks isPaused again, so a resume that
            // arrives in between cancels the real pause.
            Platform.threadController.invokeLater {
                if (isPaused) {
                    isSuperPause = true
                    super@YoGLSurfaceView.onPause()
                }
            }
        }
    }

    private val onGlSurfaceCreatedHandler = object : EventDispatcher<Any> {
        override fun onEvent(e: Any) {
            this@YoGLSurfaceView.isSurfaceCreated = true
            this@YoGLSurfaceView.doGlSurfaceCreated()
            this@YoGLSurfaceView.onSurfaceCreated.dispatch(Event("created"))
        }
    }

    init {
        renderer = GlRenderer("app", this, RendererListener())

        simpleGestureDetector = GestureDetectorCompat(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                val currentTime = System.currentTimeMillis()
                // Both events are copied because the originals belong to the detector. The copies
                // are recycled in the same queued block, after the stage has handled the scroll.
                val e1Copy = MotionEvent.obtain(e1)
                val e2Copy = MotionEvent.obtain(e2)
                val motionEvent = checkNotNull(currentGlEvent)
                val yoE1 = YoMotionEvent(e1Copy, currentTime)
                val yoE2 = YoMotionEvent(e2Copy, currentTime)
                val event = ScrollEvent(motionEvent, yoE1, yoE2, distanceX, distanceY)
                this@YoGLSurfaceView.queueEvent {
                    stage.handleScrollEvent(event)
                    e1Copy.recycle()
                    e2Copy.recycle()
                }
                return true
            }

        })
        scaleGestureDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.OnScaleGestureListener {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                val motionEvent = checkNotNull(currentGlEvent)
                // The last argument marks the phase: 1 from onScaleBegin, 0 from onScale, 2 from
                // onScaleEnd.
                val event = ScaleEvent(motionEvent, d.focusX, d.focusY, d.scaleFactor, 0)
                this@YoGLSurfaceView.queueEvent { stage.handleScaleEvent(event) }
                return true
            }

            override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
                val motionEvent = checkNotNull(currentGlEvent)
                val event = ScaleEvent(motionEvent, d.focusX, d.focusY, d.scaleFactor, 1)
                this@YoGLSurfaceView.queueEvent { stage.handleScaleEvent(event) }
                return true
            }

            override fun onScaleEnd(d: ScaleGestureDetector) {
                val motionEvent = checkNotNull(currentGlEvent)
                val event = ScaleEvent(motionEvent, d.focusX, d.focusY, d.scaleFactor, 2)
                this@YoGLSurfaceView.queueEvent { stage.handleScaleEvent(event) }
            }
        })

        var osVersion = android.os.Build.VERSION.SDK_INT
        // A Samsung Galaxy Tab on API 19 is treated as API 18, so it keeps the default EGL context
        // factory.
        if (osVersion == 19 && android.os.Build.MODEL.indexOf("Samsung Galaxy Tab") == 0) {
            osVersion = 18
        }
        if (osVersion <= 18) {
            setEGLContextClientVersion(2)
        } else {
            setEGLContextClientVersion(2)
            setEGLContextFactory(ContextFactory())
        }
        renderer.pausedRenderSignal.add(onPausedRender)
        renderer.surfaceCreatedSignal.add(onGlSurfaceCreatedHandler)
        try {
            if (Build.MODEL == "Impress Cube" ) {
                // Both branches ask for 8-bit RGBA with stencil 1, and only the Impress Cube model
                // gets a 16-bit depth buffer. If the call throws, the error is only logged.
                super.setEGLConfigChooser(8, 8, 8, 8, 16, 1)
            } else {
                super.setEGLConfigChooser(8, 8, 8, 8, 0, 1)
            }
        } catch (e: Exception) {
            Logger.error(e)
        }

        // GLSurfaceView requires the EGL version and config chooser to be set before setRenderer,
        // so this must stay after them.
        setRenderer(renderer)
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
        if (Logger.keepEglContext) {
            setPreserveEGLContextOnPause(true)
        }

        // isQuickScaleEnabled exists from API 19, and the build flag can turn quick scale off
        // there.
        if (Build.VERSION.SDK_INT >= 19) {
            if (!BuildConfig.quickScaleAllowed) {
                scaleGestureDetector.isQuickScaleEnabled = false
            }
        }
    }

    protected open fun doDispose() {
        // nothing to do here
    }

    fun dispose() {
        if (isSurfaceCreated) {
            renderer.threadController.resume(true)
        }
        doDispose()
        // The signal handlers are removed before the renderer is disposed, so neither handler runs
        // after dispose.
        renderer.pausedRenderSignal.remove(onPausedRender)
        renderer.surfaceCreatedSignal.remove(onGlSurfaceCreatedHandler)
        renderer.dispose()
    }

    protected abstract fun doGlSurfaceCreated()

    @Suppress("UNUSED_PARAMETER")
    protected open fun doTouchEvent(e: MotionEvent): Boolean {
        return true /* is handled */
    }

    fun onAppActivityResume() {
        Logger.log("AppGlSurface.onAppActivityResume()")
    }

    override fun onPause() {
        isPaused = true
        // When pausing is disabled, only isPaused is set here, and onPausedRender may do the real
        // pause later.
        if (!Logger.isPauseDisabled) {
            super.onPause()
        }
    }

    override fun onResume() {
        if (isPaused) {
            isPaused = false
        }
        // The real resume runs if pausing is enabled, or if onPausedRender did a real pause that
        // must now be undone.
        if (!Logger.isPauseDisabled || isSuperPause) {
            super.onResume()
            isSuperPause = false
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        Platform.threadController.assertThread()
        val currentTime = System.currentTimeMillis()
        val e1 = MotionEvent.obtain(e)
        val glEvent = YoMotionEvent(e1, currentTime)
        this.currentGlEvent = glEvent
        // GL events run in queue order, so this touch handler runs before any scroll or scale
        // events the detectors queue for the same event.
        this.queueEvent {
            stage.handleTouchEvent(glEvent, currentTime)
        }

        this.simpleGestureDetector.onTouchEvent(e)
        scaleGestureDetector.onTouchEvent(e)
        // Queued after those gesture events, so the copy is recycled only once every queued
        // handler has used it.
        this.queueEvent { (glEvent.motionEvent as MotionEvent).recycle() }

        val handled = doTouchEvent(e)
        // Listeners get a wrapper of the original event, not the copy, and are notified after
        // doTouchEvent has produced its result.
        onGlTouch.dispatch(YoMotionEvent(e, System.currentTimeMillis()))
        return handled
    }

}
