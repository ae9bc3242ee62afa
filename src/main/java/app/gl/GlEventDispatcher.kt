/*
 * Runs work on the GL render thread: each lambda or Action is wrapped in GLSurfaceView.queueEvent,
 * which runs it on that view's renderer thread.
 */
package app.gl

import android.opengl.GLSurfaceView
import m6.Action
import threading.RenderThreadDispatcher

/**
 * Dispatch events to OpenGLView thread
 */
class GlEventDispatcher(private val view: GLSurfaceView) : RenderThreadDispatcher() {
    override fun queueEvent(lambda: () -> Unit) {
        view.queueEvent { lambda() }
    }

    override fun queueRunnable(runnable: Action) {
        view.queueEvent { runnable.run() }
    }
}
