package yo.lib.gl.stage

import android.opengl.GLSurfaceView
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage

/** Makes OpenGL ES 2 contexts for the app's GL view. */
class ContextFactory : GLSurfaceView.EGLContextFactory {
    override fun createContext(egl: EGL10, display: EGLDisplay, config: EGLConfig): EGLContext =
        egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, intArrayOf(EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE))

    override fun destroyContext(egl: EGL10, display: EGLDisplay, context: EGLContext) {
        egl.eglDestroyContext(display, context)
    }

    companion object {
        private const val EGL_CONTEXT_CLIENT_VERSION = 0x3098
    }
}

/** What the app's renderer asks of the app: the stage it draws, made on the GL thread. */
class RendererListener : render.GlRenderer.StageFactory {
    override fun createStage(renderer: Renderer): Stage = AndroidYoStage(renderer)
}
