// Stand-in for the OpenGL surface (no GL context exists under test or on the build machine): a
// plain view that owns the renderer and the app's stage, runs the "GL thread" on the main looper
// under its own controller, reports the surface as created once the view has a size, and lets the
// renderer draw its (empty) frames while resumed.
package gl

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import render.GlRenderer
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventSignal
import rs.lib.mp.thread.ThreadController
import yo.lib.gl.stage.AndroidYoStage

class YoGlView(context: Context) : View(context) {
    /** The stand-in GL thread: the main looper, under its own controller so that disposing it spares the main one. */
    val threadController = ThreadController(Looper.getMainLooper(), "gl")
    @JvmField
    val renderer: GlRenderer = object : GlRenderer("app") {
        override val threadController: ThreadController
            get() = this@YoGlView.threadController
    }
    @JvmField
    val stage = AndroidYoStage(renderer)
    @JvmField
    val onSurfaceCreated = EventSignal<Event>()
    @JvmField
    val onGlTouch = EventSignal<Event>()
    var isSurfaceCreated = false
        private set
    private var debugFlags = 0

    init {
        // The views share the main looper as their GL thread: the work of this one sees its own stage.
        threadController.beforeEach = { stage.makeCurrent() }
    }

    fun setDebugFlags(flags: Int) {
        debugFlags = flags
    }

    fun onResume() {
        renderer.setPaused(false)
        if (isSurfaceCreated) renderer.start()
    }

    fun onPause() = renderer.setPaused(true)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w == 0 || h == 0) return
        threadController.post {
            if (!isSurfaceCreated) {
                isSurfaceCreated = true
                renderer.onSurfaceCreated(null, null)
                onSurfaceCreated.dispatch(Event("surfaceCreated"))
                renderer.start()
            }
            renderer.onSurfaceChanged(null, w, h)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        onGlTouch.dispatch(Event("glTouch"))
        return true
    }
}
