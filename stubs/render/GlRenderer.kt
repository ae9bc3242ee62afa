// Stand-in for the app's OpenGL ES renderer: it keeps the frame loop, the signals and the stage
// of the real one, and draws nothing. As a GLSurfaceView.Renderer it turns the surface callbacks
// into those signals, the stage size and frames.
package render

import android.opengl.GLSurfaceView
import android.os.SystemClock
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import rs.lib.mp.event.Event

open class GlRenderer @JvmOverloads constructor(name: String = "gl", val view: GLSurfaceView? = null, val listener: Any? = null) :
    rs.lib.mp.pixi.Renderer(name), GLSurfaceView.Renderer {
    private var errorHandler: Any? = null

    /** A listener that makes the app's stage for the renderer when the surface appears. */
    interface StageFactory {
        fun createStage(renderer: rs.lib.mp.pixi.Renderer): rs.lib.mp.pixi.Stage
    }

    fun setErrorHandler(handler: Any?) {
        errorHandler = handler
    }

    private var surfaceCount = 0

    /** Called for each new GL context: after the first, the GL objects were lost and get made again. */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        if (stage == null) (listener as? StageFactory)?.createStage(this)
        if (surfaceCount++ > 0) {
            contextRestoredSignal.dispatch(Event("contextRestored"))
            return
        }
        surfaceCreatedSignal.dispatch(Event("surfaceCreated"))
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        stage?.setSize(width.toFloat(), height.toFloat())
    }

    override fun onDrawFrame(gl: GL10?) = render(SystemClock.uptimeMillis())
}
