/*
 * Runs a GLSurfaceView inside a live wallpaper engine. The engine creates a GlSurface in onCreate,
 * and the GlSurface hands out the engine's own surface holder, so GL draws onto the wallpaper
 * surface. A subclass must set the EGL version and call setRenderer2 after onCreate. After that,
 * visibility changes pause or resume the GL thread and call the hooks, and onDestroy detaches the
 * view.
 */
package app.gl

import android.content.Context
import android.opengl.GLSurfaceView
import android.os.Build
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder

abstract class GlWallpaperService : WallpaperService() {
    open inner class GlEngine : Engine() {
        lateinit var glSurfaceView: GlSurface
        /**
         * Until setRenderer2 runs, visibility changes are ignored, because a GLSurfaceView has no
         * GL thread to pause or resume before a renderer is set.
         */
        private var rendererSet = false
        protected open fun onResumedHook() {
        }

        protected open fun onPausedHook() {
        }

        protected fun setEglContextVersion(version: Int) {
            glSurfaceView.setEGLContextClientVersion(version)
        }

        protected fun setPreserveContextOnPause(preserve: Boolean) {
            // preserveEGLContextOnPause exists only from API 11, so on older systems the call does
            // nothing.
            if (Build.VERSION.SDK_INT >= 11) {
                glSurfaceView.preserveEGLContextOnPause = preserve
            }
        }

        protected fun setRenderer2(renderer: GLSurfaceView.Renderer) {
            glSurfaceView.setRenderer(renderer)
            rendererSet = true
        }

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)

            glSurfaceView = GlSurface(this@GlWallpaperService)
        }

        override fun onDestroy() {
            super.onDestroy()
            // The view is never attached to a window, so it is detached by hand here to stop its
            // GL thread.
            glSurfaceView.detachFromWindow()
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            if (rendererSet) {
                if (visible) {
                    glSurfaceView.onResume()
                    onResumedHook()
                } else {
                    glSurfaceView.onPause()
                    onPausedHook()
                }
            }
        }

        inner class GlSurface(context: Context) : GLSurfaceView(context) {
            override fun getHolder(): SurfaceHolder {
                // Returning the engine's holder makes GL render into the wallpaper surface instead
                // of the view's own surface.
                return this@GlEngine.getSurfaceHolder()
            }

            fun detachFromWindow() {
                // Exposes the protected onDetachedFromWindow so the engine can shut the GL thread
                // down.
                super.onDetachedFromWindow()
            }
        }
    }
}
